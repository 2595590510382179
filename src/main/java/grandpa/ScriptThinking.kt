package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** Grandpa steps out in front of the house, stops to think, scratching his head, and goes back in. */
class ScriptThinking : GrandpaBaseScene("grandpa_thinking") {
    override fun onStart() {
        if (hasFlag(1)) {
            moveToOffset(2)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(2))
        }
        enqueueCommand(AnimationAction("mini_scene/scratch_head"))
    }

    override fun onUpdate() {
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }
}
