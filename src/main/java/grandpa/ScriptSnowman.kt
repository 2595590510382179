/*
 * Start queues the yard trip and the start, build and finish snowman clips in order; update queues
 * the walk to node 2, then the idle, wander and stop steps.
 */
package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** Winter: grandpa builds a snowman in the yard and goes home. */
class ScriptSnowman : GrandpaBaseScene("grandpa_snowman") {
    override fun isAvailable(): Boolean = locale == "winter"

    override fun onStart() {
        // Flag 1 puts him in the yard at once; otherwise a random delay comes before the walk
        // there.
        if (hasFlag(1)) {
            moveToOffset(YARD)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(YARD))
        }
        enqueueCommand(AnimationAction("snowman/start"))
        enqueueCommand(AnimationAction("snowman/build"))
        enqueueCommand(AnimationAction("snowman/finish"))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    companion object {
        private const val YARD = 46
    }
}
