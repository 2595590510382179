package dragonfly

import app.actor.SpineActor
import landscape.DisplayObject
import rs.lib.mp.gl.actor.ActorLayer
import rs.lib.mp.pixi.DisplayObject as Node

/**
 * The dragonflies' part of the landscape. It hands out a dragonfly that is free (running no
 * script), adding a new one to its layer when all are busy; a dragonfly whose script has ended is
 * free again.
 */
class DragonflyController : DisplayObject("dragonflies") {
    private val dragonflies = ArrayList<SpineActor>()

    override fun createRoot(): Node = ActorLayer().also { it.name = name }

    fun getFree(): SpineActor {
        dragonflies.firstOrNull { it.script == null && !it.isDisposed }?.let { return it }
        val dragonfly = SpineActor(view)
        dragonfly.name = "dragonfly"
        dragonfly.skeletonName = "dragonfly"
        dragonfly.atlasName = "dragonfly"
        dragonfly.attachmentNames = arrayOf("dragonfly.skel")
        container.addChild(dragonfly)
        dragonflies.add(dragonfly)
        return dragonfly
    }
}
