// Stand-ins for the engine's landscape props (reeds, fireflies) and the ambient sound controller,
// whose sounds are recorded, not played.
package props

import landscape.DisplayObject
import wind.WindModel
import yo.lib.mp.gl.landscape.context.LandscapeContext

class Reeds : DisplayObject("reeds")

class Fireflies : DisplayObject("fireflies")

/** Plays the ambient sound of a landscape (its wind among it) while started and playing. */
class SoundController(private val context: LandscapeContext, private val windModel: WindModel) {
    var isStarted = false
        private set
    var isPlaying = false
        set(value) {
            if (field == value) return
            field = value
            if (isStarted) context.trace("sound ${if (value) "resumed" else "paused"}")
        }

    fun start() {
        isStarted = true
        context.trace("sound started (wind ${windModel.speed}, playing $isPlaying)")
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        context.trace("sound stopped")
    }
}
