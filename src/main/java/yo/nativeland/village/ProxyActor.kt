package yo.nativeland.village

import app.landscape.LandscapeView
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject

/** A marker shown at a point of the ground of [view] (a walk's destination while debugging). */
class ProxyActor(private val view: LandscapeView) : DisplayObject() {
    var worldX = 0f
        private set
    var worldZ = 0f
        private set

    init {
        name = "proxy"
    }

    /** Puts the marker at ground point [position] (x, z). */
    fun setWorldPositionXZ(position: Vector2) {
        worldX = position.x
        worldZ = position.y
        x = position.x
        y = view.projection.toScreenY(position.y)
    }
}
