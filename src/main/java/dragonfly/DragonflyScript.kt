package dragonfly

import insect.FlyTo
import util.ItemUtil
import util.RandomUtil
import village.ScriptSpineActor

/**
 * A dragonfly's flight: it darts in from beyond one edge of the view, hovering a moment between
 * darts, and out past the other edge; then it is hidden and free again.
 */
class DragonflyScript : ScriptSpineActor("dragonfly") {
    override fun onLoad() {
        if (!actor.isHidden) actor.activate()
    }

    override fun onStart() {
        val from = if (random.nextBoolean()) 1 else 2
        val start = actor.getOffViewportWorldX(from)
        val end = actor.getOffViewportWorldX(ItemUtil.opposite(from))
        actor.worldX = start
        actor.worldY = height()
        queue.setAnimation(0, "fly", true)
        for (i in 1..DARTS) {
            enqueueCommand(FlyTo(start + (end - start) * i / (DARTS + 1), height(), DART_SPEED))
            addDelay(HOVER_MS)
        }
        enqueueCommand(FlyTo(end, height(), DART_SPEED))
        addCallbackNow { actor.resetActor() }
        onScriptFinished()
    }

    private fun height(): Float = RandomUtil.range(MIN_HEIGHT, MAX_HEIGHT)

    companion object {
        private const val DARTS = 4
        private const val DART_SPEED = 400f
        private const val HOVER_MS = 700L
        private const val MIN_HEIGHT = 20f
        private const val MAX_HEIGHT = 120f
    }
}
