// Stand-in for the engine's landscape view: one view of a PlayableScene, with the part tree
// (layerContainer), the horizon, scales and projection; it builds the parts' clips from the
// scene's clip library.
package app.landscape

import render.Renderer
import render.SimulatedClock
import rs.lib.mp.pixi.DisplayObjectContainer
import landscape.DisplayObject as Part
import scene.PlayableScene
import scene.Polyline
import text.FontStyle
import yo.lib.mp.gl.landscape.context.LandscapeContext

class Projection {
    var pivotZ = 1000f

    /** The stand-in's screen shows the ground's depth as its height: ground depth [z] is at y = z. */
    fun toScreenY(z: Float): Float = z

    /** The depth of the nearest ground shown. */
    fun nearZ(): Float = pivotZ / 2f

    /** Perspective: world x [x] at depth [z] on the screen, the pivot depth showing it 1:1. */
    fun toScreenX(x: Float, z: Float): Float = x * pivotZ / z

    fun toWorldX(screenX: Float, z: Float): Float = screenX * z / pivotZ
}

class RenderHost(val renderer: Renderer) {
    fun runNextFrame(block: () -> Unit) = SimulatedClock.runNextFrame(block)
}

/** What the parts of a view read: the context, its light and the view's font. */
class LandscapeModel(val context: LandscapeContext) {
    val light get() = context.light
    var fontStyle: FontStyle? = FontStyle(36f)
}

class LandscapeView(val scene: PlayableScene) {
    val landscape: PlayableScene get() = scene
    val renderer: Renderer get() = scene.renderer
    val context: LandscapeContext get() = scene.context
    /** The landscape's wind: its onChange fires after each change of the wind speed. */
    val wind get() = context.wind
    val projection = Projection()
    val model = LandscapeModel(scene.context)
    val stage = DisplayObjectContainer()
    val layerContainer = Part("layers")
    var horizonY = 0f
        private set
    var baseScale = 1f
    var sceneScale = 1f

    var horizon: Polyline? = null
        private set

    fun setHorizon(line: Polyline) {
        horizon = line
        scene.trace("horizon through ${line.points.size} points")
    }

    fun requireRenderHost(): RenderHost = RenderHost(renderer)

    fun setHorizonY(y: Float) {
        horizonY = y
    }

    /** A container named [name] holding the library's children of it, or null if unknown. */
    fun createClip(name: String): DisplayObjectContainer? {
        val childNames = scene.library[name] ?: return null
        val clip = DisplayObjectContainer()
        clip.name = name
        for (child in childNames) clip.addChild(createClip(child) ?: DisplayObjectContainer().also { it.name = child })
        return clip
    }
}
