package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject

/**
 * Winter: grandpa skis out to the meadow, pushes off twice and skis home. His walks are ski walks,
 * and every "snd" event of the ski animations is a ski sound.
 */
class ScriptSki : GrandpaBaseScene("grandpa_ski") {
    private val skiSound: (SpineAnimationEvent) -> Unit = { e ->
        if (e.spine === spineObject && e.name == "snd") sensor.play("ski.ogg")
    }

    override fun isAvailable(): Boolean = !isPrecipitating && locale == "winter"

    override fun getAnimationName(angle: Float, isFront: Boolean): String = if (angle < 20f) "ski/walk" else "ski/walk2"

    override fun onStart() {
        // The ski walks move him at his walking speed.
        actor.speedFunction = { name, _ -> if (name.startsWith("ski/walk")) actor.walkSpeed else Float.NaN }
        SpineObject.onAnimationEvent.add(skiSound)
        if (hasFlag(1)) {
            moveToOffset(MEADOW)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(MEADOW))
        }
        enqueueCommand(AnimationAction("ski/push2"))
        enqueueCommand(AnimationAction("ski/push2"))
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    override fun onStop() {
        super.onStop()
        SpineObject.onAnimationEvent.remove(skiSound)
        actor.speedFunction = null
    }

    companion object {
        private const val MEADOW = 52
    }
}
