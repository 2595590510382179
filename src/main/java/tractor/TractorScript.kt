package tractor

import events.EventBus
import movement.ScriptAction
import util.ItemUtil
import util.RandomUtil
import village.ScriptSpineActor

/**
 * A script of the tractor: [body] runs as it starts and queues what the tractor does; then the
 * script ends.
 */
class TractorScript(private val body: ((TractorScript) -> Unit)? = null) : ScriptSpineActor("tractor") {
    override fun onStart() {
        body?.invoke(this)
        onScriptFinished()
    }

    /**
     * Queues a drive: after a pause (skipped with flag 1) the tractor comes in from beyond one
     * edge of the view, drives across and leaves past the other. The village hears "appear" as it
     * sets off and "disappear" once it has gone.
     */
    fun drive() {
        if (!hasFlag(1)) addDelay(RandomUtil.nextLong(PAUSE_MIN_MS, PAUSE_MAX_MS))
        val from = if (random.nextBoolean()) 1 else 2
        val to = ItemUtil.opposite(from)
        addCallbackNow {
            if (!actor.isHidden) actor.activate()
            actor.worldX = actor.getOffViewportWorldX(from)
            setActorDirection(to)
            queue.setAnimation(0, "drive", true)
            runner.send(EventBus.Event("appear", this))
        }
        enqueueCommand(Drive(to))
        addCallbackNow {
            actor.isVisible = false
            runner.send(EventBus.Event("disappear", this))
        }
    }

    /** Drives at the tractor's speed until it is out of view on side [side]. */
    private inner class Drive(private val side: Int) : ScriptAction() {
        override fun update(dt: Float) {
            val end = actor.getOffViewportWorldX(side)
            val step = speed * dt
            if (Math.abs(end - actor.worldX) <= step) {
                actor.worldX = end
                finish()
                return
            }
            actor.worldX += ItemUtil.sign(side) * step
        }
    }

    companion object {
        private const val PAUSE_MIN_MS = 60000L
        private const val PAUSE_MAX_MS = 300000L
    }
}
