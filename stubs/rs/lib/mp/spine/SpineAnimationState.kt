// Stand-in for the engine's skeleton animation state: the entries playing on the tracks of one
// SpineObject. setAnimation replaces a track's entry (the old one gets END); addAnimation
// queues an entry that follows the current one after its delay (<= 0: counted from the current
// entry's end, as in the runtime), or, on an empty track, starts after the delay. An empty
// animation clears the track. update(dt) advances every entry (see SpineTrackEntry). Every
// entry that starts and every event passed is announced on SpineObject.onAnimationStart /
// onAnimationEvent.
package rs.lib.mp.spine

class SpineAnimationState(val spine: SpineObject) {
    val data: SpineStateData get() = spine.stateData
    private val tracks = sortedMapOf<Int, SpineTrackEntry>()
    private val queued = mutableMapOf<Int, ArrayDeque<SpineTrackEntry>>()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        clearTrack(track)
        val entry = SpineTrackEntry(this, track, name, loop, data.duration(name))
        tracks[track] = entry
        started(entry)
        return entry
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entry = SpineTrackEntry(this, track, name, loop, data.duration(name))
        entry.delay = delay
        if (tracks[track] == null) {
            entry.trackTime = -maxOf(0f, delay)
            tracks[track] = entry
            started(entry)
        } else {
            queued.getOrPut(track) { ArrayDeque() }.addLast(entry)
        }
        return entry
    }

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    fun clearTrack(track: Int) {
        queued.remove(track)
        tracks.remove(track)?.end()
    }

    fun clearTracks() {
        tracks.keys.toList().forEach { clearTrack(it) }
    }

    fun setEmptyAnimation(track: Int, mixDuration: Float) = clearTrack(track)

    fun setEmptyAnimations(mixDuration: Float) = clearTracks()

    fun hasAnimation(name: String): Boolean = spine.hasAnimation(name)

    fun getAnimationDuration(name: String): Float = data.duration(name)

    fun update(dt: Float) {
        for (track in tracks.keys.toList()) {
            val entry = tracks[track] ?: continue
            entry.update(dt)
            val next = queued[track]?.firstOrNull() ?: continue
            if (tracks[track] !== entry) continue
            val startAt = if (next.delay <= 0f) entry.trackDuration + next.delay else next.delay
            if (entry.trackTime >= startAt) {
                queued[track]?.removeFirst()
                entry.end()
                tracks[track] = next
                started(next)
            }
        }
    }

    private fun started(entry: SpineTrackEntry) {
        SpineObject.onAnimationStart.dispatch(SpineAnimationEvent(spine, entry.trackIndex, entry.requireAnimationName()))
    }

    fun eventFired(entry: SpineTrackEntry, name: String) {
        SpineObject.onAnimationEvent.dispatch(SpineAnimationEvent(spine, entry.trackIndex, name))
    }
}

/** What the global hooks carry: the skeleton, the track and the animation (or event) name. */
data class SpineAnimationEvent(val spine: SpineObject, val track: Int, val name: String)
