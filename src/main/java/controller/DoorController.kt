package controller

import app.actor.SpineActor
import app.landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageLandscape

/**
 * The house door: an actor ("door_spn") in the arena showing the door skeleton [spine]. Scenes
 * play the door's animations through it (grandpa going in or out, the pig running out), after
 * which it returns to its resting animation.
 */
class DoorController(private val spine: SpineObject, view: LandscapeView) {
    private var actor: SpineActor? = SpineActor(view, spine).also {
        it.name = "door_spn"
        (view.landscape as VillageLandscape).arena.container.addChild(it)
    }

    /** The door's actor, or null once detached. */
    fun getActor(): SpineActor? = actor

    fun hasAnimation(name: String): Boolean = spine.hasAnimation(name)

    /** Plays [name] now at [timeScale]; null when the door has no such animation. */
    fun playAnimation(name: String, timeScale: Float = 1f): SpineTrackEntry? {
        if (!hasAnimation(name)) return null
        return spine.state.setAnimation(0, name, false).also { it.timeScale = timeScale }
    }

    /** Plays [name] once what plays now has ended. */
    fun playNext(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry =
        spine.state.addAnimation(0, name, loop, 0f).also { it.timeScale = timeScale }

    /**
     * Makes [name] the door's resting animation: it plays at once when the door is still (idle or
     * looping), else once the animation playing now has ended.
     */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean) {
        val current = spine.state.getCurrent(0)
        if (current == null || current.loop) {
            spine.state.setAnimation(0, name, loop).timeScale = timeScale
        } else {
            playNext(name, timeScale, loop)
        }
    }

    /** Lets go of the door: its animations stop; the arena keeps its actor and skeleton. */
    fun detach() {
        spine.state.clearTracks()
        actor = null
    }
}
