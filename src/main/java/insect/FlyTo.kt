package insect

import movement.ScriptAction
import util.ItemUtil
import kotlin.math.sqrt

/**
 * Flies the actor in a straight line to world x [x] at height [y], at [speed] world units per
 * second, facing the way it goes.
 */
class FlyTo(private val x: Float, private val y: Float, private val speed: Float) : ScriptAction() {
    override fun begin() {
        val actor = script!!.actor
        if (x != actor.worldX) actor.direction = ItemUtil.directionOf(x - actor.worldX)
    }

    override fun update(dt: Float) {
        val actor = script!!.actor
        val dx = x - actor.worldX
        val dy = y - actor.worldY
        val distance = sqrt(dx * dx + dy * dy)
        val step = speed * dt
        if (distance <= step) {
            actor.worldX = x
            actor.worldY = y
            finish()
            return
        }
        actor.worldX += dx / distance * step
        actor.worldY += dy / distance * step
    }
}
