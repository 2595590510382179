package chicken

import app.actor.SpineActor
import app.landscape.LandscapeView
import rs.core.task.Task
import rs.core.task.TaskList
import village.ScriptSpineActor
import village.VillageLandscape

/**
 * The village's chickens, actors side by side in the arena. Started, each pecks about on its own;
 * in winter they stay in, hidden, and [update] shows or hides them when the season changes.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = List(COUNT) { i ->
        SpineActor(view).also {
            it.name = "chicken"
            it.skeletonName = "chicken"
            it.atlasName = "chicken"
            it.attachmentNames = arrayOf("chicken.skel")
            it.worldX = FIRST_X + i * SPACING
            (view.landscape as VillageLandscape).arena.container.addChild(it)
        }
    }

    /** The chickens' skeleton loads still running, or null when there are none. */
    fun createSettleTask(): Task? {
        val loads = chickens.mapNotNull { it.createSettleTask() }
        if (loads.isEmpty()) return null
        return TaskList().also { list -> loads.forEach { list.add(it) } }
    }

    fun start() {
        chickens.forEach { it.runScript(PeckScript()) }
    }

    fun update() {
        chickens.forEach { if (it.isHidden) it.isVisible = isOut() }
    }

    fun dispose() {
        chickens.forEach { if (!it.isDisposed) it.dispose() }
    }

    private fun isOut(): Boolean = view.context.season.id != "winter"

    /** A chicken pecks, then waits a moment, over and over. */
    private inner class PeckScript : ScriptSpineActor("chicken") {
        override fun onLoad() {
            if (!actor.isHidden) actor.activate()
            actor.isVisible = isOut()
        }

        override fun onUpdate() {
            addPlayAnimation("peck")
            setRandomDelay(PAUSE_SECONDS)
        }
    }

    companion object {
        private const val COUNT = 3
        private const val FIRST_X = 100f
        private const val SPACING = 40f
        private const val PAUSE_SECONDS = 3
    }
}
