package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** Grandpa flies a kite on the meadow, winds it in and goes home. Not in rain or winter. */
class ScriptKite : GrandpaBaseScene("grandpa_kite") {
    override fun isAvailable(): Boolean = !isPrecipitating && locale != "winter"

    override fun onStart() {
        // With flag 1 he is put on the meadow at once, otherwise he walks there.
        if (hasFlag(1)) {
            moveToOffset(MEADOW)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(MEADOW))
        }
        enqueueCommand(AnimationAction("kite/start"))
        enqueueCommand(AnimationAction("kite/idle"))
        enqueueCommand(AnimationAction("kite/finish"))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    companion object {
        private const val MEADOW = 52
    }
}
