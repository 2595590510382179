package app.grandpa

import app.scene.paths.GrandpaState
import app.script.ScriptedAction
import util.ItemUtil

/**
 * Grandpa turns round on the spot with rotation [variant] (0 straight, 1 toward the viewer, 2 away
 * from him), then faces the other way and is done. A mood of grandpa's [state] is kept as it is.
 */
class RotationScript(private val state: GrandpaState) : ScriptedAction("grandpa_rotation") {
    private var variant = 0

    fun setVariant(variant: Int) {
        this.variant = variant
    }

    override fun onStart() {
        addPlayAnimation(ROTATIONS[variant.coerceIn(0, ROTATIONS.size - 1)])
        addCallbackNow {
            setActorDirection(ItemUtil.opposite(direction2))
            actor.setStand()
            isDone = true
        }
    }

    companion object {
        private val ROTATIONS = arrayOf("rotation/0", "rotation/45", "rotation/from_45")
    }
}
