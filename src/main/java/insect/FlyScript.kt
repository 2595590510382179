package insect

import insect.FireflyActor.FireflyType
import util.ItemUtil
import util.RandomUtil
import village.ScriptSpineActor

/**
 * An insect's flight: it flutters in from beyond one edge of the view through a few points at
 * random heights and out past the other edge, then it is hidden and free again. A firefly glows
 * while it flies.
 */
class FlyScript : ScriptSpineActor("fly") {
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
        if ((actor as FireflyActor).type == FireflyType.FIREFLY) queue.setAnimation(1, "glow", true)
        for (i in 1..POINTS) enqueueCommand(FlyTo(start + (end - start) * i / (POINTS + 1), height(), SPEED))
        enqueueCommand(FlyTo(end, height(), SPEED))
        addCallbackNow { actor.resetActor() }
        onScriptFinished()
    }

    private fun height(): Float = RandomUtil.range(MIN_HEIGHT, MAX_HEIGHT)

    companion object {
        /** Points the flight passes between its ends. */
        private const val POINTS = 3
        private const val SPEED = 60f
        private const val MIN_HEIGHT = 20f
        private const val MAX_HEIGHT = 200f
    }
}
