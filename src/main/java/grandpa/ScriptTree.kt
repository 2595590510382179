package grandpa

import app.grandpa.GrandpaBaseScene
import geom.Vector2
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/**
 * Grandpa goes to the tree and shakes the apples off it, or in winter kicks the snow off it; each
 * "snd" event is the tree's sound. Not in rain.
 */
class ScriptTree : GrandpaBaseScene("grandpa_tree") {
    override fun isAvailable(): Boolean = !isPrecipitating

    override fun onStart() {
        val tree = landscapeContext.tree
        val place = Vector2(tree.worldX, tree.worldZ)
        if (hasFlag(1)) {
            actor.setWorldPositionXZ(place)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(place))
        }
        val shake = if (locale == "winter") {
            AnimationAction("mini_scene/kick_the_winter_tree")
        } else {
            AnimationAction(if (random.nextBoolean()) "apple/shake_apple_tree" else "mini_scene/kick_the_apple_tree")
        }
        shake.setEventCallback { if (it == "snd") sensor.play("tree.ogg") }
        enqueueCommand(shake)
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }
}
