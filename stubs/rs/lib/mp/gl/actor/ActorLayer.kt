// Stand-in for the engine's actor layer: a display container that tells the actors put into it
// that they are on stage (Actor.added) and, when taken out, that they left it (Actor.removed).
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

open class ActorLayer : DisplayObjectContainer() {
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        (child as? Actor)?.added(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        (child as? Actor)?.added(this)
    }

    override fun removeChild(child: DisplayObject) {
        val had = child.parent === this
        super.removeChild(child)
        if (had) (child as? Actor)?.removed()
    }
}
