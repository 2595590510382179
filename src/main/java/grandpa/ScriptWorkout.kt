/*
 * A grandpa scene, unavailable while it is precipitating: it brings him to the meadow, then queues
 * the start, default and finish animations of one exercise. onUpdate then queues a move to 2, an
 * idle, a wander script and a stop.
 */
package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** Grandpa does his exercises on the meadow: workout [variant] 0 or 1, or yoga (2). Not in rain. */
class ScriptWorkout(private val variant: Int) : GrandpaBaseScene("grandpa_workout") {
    override fun isAvailable(): Boolean = !isPrecipitating

    override fun onStart() {
        if (hasFlag(1)) {
            moveToOffset(MEADOW)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(MEADOW))
        }
        // variant indexes EXERCISES, so only 0, 1 or 2 work; any other value throws an index
        // error.
        val exercise = EXERCISES[variant]
        enqueueCommand(AnimationAction("$exercise/start"))
        enqueueCommand(AnimationAction("$exercise/default"))
        enqueueCommand(AnimationAction("$exercise/finish"))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    companion object {
        private const val MEADOW = 0
        private val EXERCISES = arrayOf("workout", "workout2", "yoga")
    }
}
