package activity

import app.grandpa.GrandpaActor
import app.grandpa.GrandpaWanderScript

/** Picks grandpa's next activity through his own life (his wander script). */
class ActivityPlanner(private val grandpa: GrandpaActor) {
    /** What he has done so far. */
    val log = ActivityLog()

    enum class Mode {
        /** A random draw among what he may do now. */
        RANDOM
    }

    /** Grandpa picks what he does next now instead of after his usual pause. */
    fun pickNext(mode: Mode) {
        val wander = grandpa.script as? GrandpaWanderScript ?: grandpa.createAndRunScript()
        wander.restartWander()
    }
}
