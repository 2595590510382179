package grandpa

import app.grandpa.GrandpaBaseScene
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** The debug walk: with debug logging on, grandpa walks to the bench, the well and the pond, then home. */
class GrandpaDebugScript : GrandpaBaseScene("grandpa_debug") {
    init {
        isDebugLogging = true
    }

    override fun onStart() {
        for (node in PLACES) enqueueCommand(MoveBehavior(node))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    companion object {
        /** The bench, the well and the pond. */
        private val PLACES = intArrayOf(34, 33, 18)
    }
}
