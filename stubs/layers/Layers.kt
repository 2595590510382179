// Stand-ins for the engine's landscape layers: parts that show one named clip of the landscape
// at a distance. An image layer puts its ambient effects on its clip on each full or light
// change (by default the ground light on the whole clip).
package layers

import landscape.DisplayObject
import scene.PlayableScene
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

open class ImageLayer(name: String, val distance: Float) : DisplayObject(name) {
    /** Repeated across the width of the view. */
    var tiled = false

    override fun onUpdate(delta: LandscapeContextDelta) {
        if (!delta.all && !delta.light) return
        effects.clear()
        addAmbientEffects()
    }

    protected open fun addAmbientEffects() {
        addEffect(container, distance, "ground")
    }
}

/** A ground strip between distances [distance] and [farDistance]. */
class GroundLayer(name: String, distance: Float, val farDistance: Float) : ImageLayer(name, distance)

/** The stage of a scene: holds the scene's parts on one layer index. */
class SceneStage : DisplayObject("stage") {
    var scene: PlayableScene? = null
        private set
    var layerIndex = 0
        private set

    fun setup(scene: PlayableScene, layerIndex: Int) {
        this.scene = scene
        this.layerIndex = layerIndex
    }
}

/** A flock of birds at [distance] flying over [clipName], kept in front of [anchorName]. */
class BirdFlock(val distance: Float, val clipName: String, val anchorName: String) : DisplayObject(clipName) {
    var spread = 0f
        private set

    fun setSpread(value: Float) {
        spread = value
    }
}

class SnowmanLayer(name: String) : DisplayObject(name) {
    var x = 0f
    var y = 0f
}
