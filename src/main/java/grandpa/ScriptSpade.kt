package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/**
 * Grandpa digs a hole in the yard, throws out what he dug up and his spade, and goes home. Each
 * "snd_<name>" event of the digging plays <name>.ogg. Not in rain or winter.
 */
class ScriptSpade : GrandpaBaseScene("grandpa_spade") {
    override fun isAvailable(): Boolean = !isPrecipitating && locale != "winter"

    override fun onStart() {
        if (hasFlag(1)) {
            moveToOffset(YARD)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(YARD))
        }
        enqueueCommand(DigAction("diging/dig_hole"))
        enqueueCommand(DigAction("diging/throw_out_treasure"))
        enqueueCommand(DigAction("diging/throw_out_shovel"))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    /** A digging clip whose "snd_" events are sounds. */
    inner class DigAction(animName: String) : AnimationAction(animName) {
        init {
            setEventCallback { if (it.startsWith("snd_")) sensor.play(it.removePrefix("snd_") + ".ogg") }
        }
    }

    companion object {
        private const val YARD = 46
    }
}
