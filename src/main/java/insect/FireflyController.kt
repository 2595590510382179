package insect

import insect.FireflyActor.FireflyType
import landscape.DisplayObject
import rs.lib.mp.gl.actor.ActorLayer
import rs.lib.mp.pixi.DisplayObject as Node

/**
 * The part of the landscape's small flying insects. It hands out an insect of the asked type that
 * is free (running no script), adding a new one to its layer when all of that type are busy; an
 * insect whose script has ended is free again.
 */
class FireflyController : DisplayObject("insects") {
    private val insects = ArrayList<FireflyActor>()

    override fun createRoot(): Node = ActorLayer().also { it.name = name }

    fun getFree(type: FireflyType): FireflyActor {
        insects.firstOrNull { it.type == type && it.script == null && !it.isDisposed }?.let { return it }
        val insect = FireflyActor(view, type)
        container.addChild(insect)
        insects.add(insect)
        return insect
    }

    /** True in daylight: butterflies fly by day, moths and fireflies in the dark. */
    fun isDay(): Boolean = !context.light.isDark()
}
