package village

import app.actor.AnimationData
import config.AppConfig
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays animations on the tracks of [script]'s actor. The crossfade comes from the script's
 * transition duration unless the request gives one, the playback speed from the global time
 * scale, the request's scale and the script's animation speed; the actor records the track's
 * name and entry and hears onTrackStart.
 */
open class SpineAnimator(private val script: ScriptSpineActor) {
    open fun setAnimation(track: Int, data: AnimationData): SpineTrackEntry? = playAnimation(track, data)

    /** Does the work of setAnimation(track, data), under the name some animators override (WoodcutterScene). */
    open fun playAnimation(track: Int, data: AnimationData): SpineTrackEntry {
        val actor = script.actor
        val state = script.spineObject.state
        val previous = actor.trackEntries[track]
        val queued = data.isOverlay && state.getCurrent(track) != null
        val entry = if (queued) state.addAnimation(track, data.name, data.loop, 0f) else state.setAnimation(track, data.name, data.loop)
        entry.mixDuration = if (data.mixDuration.isNaN()) script.getTransitionDuration(actor.trackNames[track], data.name) else data.mixDuration
        entry.timeScale = AppConfig.timeScale * data.scaleX * script.getAnimationSpeed(track, data.name)
        if (data.start != 0f) entry.trackTime = data.start
        if (!queued) {
            actor.trackNames[track] = data.name
            actor.trackEntries[track] = entry
        }
        actor.onTrackStart(track, data, previous)
        return entry
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, AnimationData(name, loop))

    fun setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry? = setAnimation(track, AnimationData(name, loop, queued))

    /** The same as setAnimation(track, data). */
    fun setTrack(track: Int, data: AnimationData): SpineTrackEntry? = setAnimation(track, data)

    fun start(track: Int, data: AnimationData): SpineTrackEntry? = setAnimation(track, data)

    fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop)

    fun playTrack(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop)

    fun play(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, queued)

    /** Queues [data] after what [track] plays now. */
    fun addAnimation(track: Int, data: AnimationData): SpineTrackEntry? = setAnimation(track, data.copy(isOverlay = true))

    fun addAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry? =
        setAnimation(track, AnimationData(name, loop, queued))

    fun isPlaying(track: Int): Boolean = script.spineObject.state.getCurrent(track) != null

    fun stop(track: Int, mixDuration: Float) = script.actor.stopAnimation(track, mixDuration)

    /** The same as [stop]. */
    fun clearTrack(track: Int, mixDuration: Float) = stop(track, mixDuration)

    fun clearTracks() = script.actor.clearTracks2()
}
