package pig

import animal.script.AnimalBase
import app.landscape.LandscapeView

/**
 * The village pig. It has no life of its own: grandpa's scenes load it, show and place it, play
 * its animations (running out of the door, running beside grandpa) and hide it again.
 */
class Pig(view: LandscapeView) : AnimalBase(view) {
    init {
        name = "pig"
        skeletonName = "pig"
        atlasName = "pig"
        attachmentNames = arrayOf("pig.skel")
    }

    /** The pig's scene is over: it is hidden and its skeleton stops playing. */
    fun unload() {
        isVisible = false
        clearTracks2()
        spine.isPlaying = false
    }
}
