package movement

import app.actor.AnimationData
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays [animationName] on track 0 and finishes when the track completes (a looping one keeps
 * playing while the queue goes on). With a [spine] of its own it plays there, for the [motion] at
 * [timeScale], instead of on the script's skeleton.
 */
open class AnimationAction(val animationName: String) : ScriptAction() {
    private var spine: SpineObject? = null
    private var motion: String? = null
    private var timeScale = 1f
    private var loop = false
    private var eventCallback: ((String) -> Unit)? = null
    private var updateListener: (() -> Unit)? = null
    private var completeCallback: ((SpineTrackEntry) -> Unit)? = null

    /** The crossfade into the animation; NaN leaves it to the script. */
    var mixDuration = Float.NaN

    protected var entry: SpineTrackEntry? = null
        private set

    /** The same as [entry]. */
    protected fun getTrackEntry(): SpineTrackEntry? = entry

    constructor(animationName: String, motion: String, spine: SpineObject, timeScale: Float) : this(animationName) {
        this.motion = motion
        this.spine = spine
        this.timeScale = timeScale
    }

    override val name: String
        get() = if (motion == null) "animation($animationName)" else "$motion($animationName)"

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    /** [callback] hears the name of each event the animation passes. */
    fun setEventCallback(callback: (String) -> Unit) {
        eventCallback = callback
    }

    fun setUpdateListener(listener: () -> Unit) {
        updateListener = listener
    }

    fun setCompleteCallback(callback: (SpineTrackEntry) -> Unit) {
        completeCallback = callback
    }

    override fun begin() {
        val own = spine
        val e = if (own != null) {
            own.state.setAnimation(0, animationName, loop).also { it.timeScale = timeScale }
        } else {
            val s = script!!
            if (s.shouldSkipAnimation(animationName)) {
                finish()
                return
            }
            s.queue.setAnimation(0, AnimationData(animationName, loop, mixDuration = mixDuration))
        }
        entry = e
        e?.setListener { _, type, _, eventName ->
            if (type == SpineTrackEntry.EVENT) eventCallback?.invoke(eventName)
        }
        if (loop) finish()
    }

    override fun update(dt: Float) {
        updateListener?.invoke()
        val e = entry
        if (e == null) {
            finish()
            return
        }
        if (!e.loop && e.isComplete) {
            completeCallback?.invoke(e)
            finish()
        }
    }
}
