// Stand-in for the engine's scene effects: the shadow puts a shadow clip into a container.
package effects

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ShadowEffect {
    /** Puts a shadow of [width] at [offset] below [owner] into [container]. */
    fun attach(owner: Any, width: Float, offset: Float, container: DisplayObjectContainer) {
        val shadow = DisplayObject()
        shadow.name = "shadow"
        shadow.width = width
        shadow.y = offset
        container.addChild(shadow)
    }
}

object Effects {
    val shadow = ShadowEffect()
}
