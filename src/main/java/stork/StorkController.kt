package stork

import app.actor.SpineActor
import app.landscape.LandscapeView
import landscape.DisplayObject
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorLayer
import rs.lib.mp.pixi.DisplayObject as Node

/**
 * The storks' part of the landscape: the nest, the stork and its chick, each an actor in the
 * part's layer. The nest shows once started; the stork and the chick act through the scripts run
 * on them.
 */
class StorkController : DisplayObject("stork") {
    lateinit var nest: Nest
        private set
    lateinit var stork: SpineActor
        private set
    lateinit var chick: SpineActor
        private set

    override fun createRoot(): Node = ActorLayer().also { it.name = name }

    override fun onInit() {
        nest = Nest(view)
        stork = bird(view, "stork")
        chick = bird(view, "stork_chick")
        container.addChild(nest)
        container.addChild(stork)
        container.addChild(chick)
    }

    /** The nest's skeleton load while it runs, else null. */
    fun createSettleTask(): Task? = nest.createSettleTask()

    /** True while the stork stands on the nest. */
    fun isStorkOnNest(): Boolean = stork.isVisible && stork.worldX == nest.worldX && stork.worldY == nest.worldY

    private fun bird(view: LandscapeView, id: String): SpineActor {
        val bird = SpineActor(view)
        bird.name = id
        bird.skeletonName = id
        bird.atlasName = id
        bird.attachmentNames = arrayOf("$id.skel")
        return bird
    }

    /** The nest: started, it shows. */
    class Nest(view: LandscapeView) : SpineActor(view) {
        init {
            name = "stork_nest"
            skeletonName = "stork_nest"
            atlasName = "stork_nest"
            attachmentNames = arrayOf("stork_nest.skel")
        }

        override fun start() {
            activate()
            playAnimation(0, "idle", true)
        }
    }
}
