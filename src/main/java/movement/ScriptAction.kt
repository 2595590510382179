package movement

import script.Action
import village.ScriptSpineActor

/**
 * One step in a script's queue. The queue starts it (begin), calls update with the frame time in
 * seconds until it finishes, then goes on with the next; onFinish runs when it has ended.
 */
abstract class ScriptAction : Action() {
    /** The script whose queue runs this action. */
    var script: ScriptSpineActor? = null

    open val name: String
        get() = stepName

    /** The same as [name], under the spelling some steps override. */
    open val stepName: String
        get() = name()

    /** The same as [name], under the spellings some steps override. */
    open fun name(): String = kindLabel

    open val kindLabel: String
        get() = getActionName()

    /** The same as [name], under the spelling some steps override (WinterFishingScene). */
    open fun getActionName(): String = javaClass.simpleName

    /** Seconds counted with [advanceTime]. */
    protected var time = 0f
        private set

    override fun doScriptStart() {
        begin()
    }

    override fun doScriptTick(delta: Long) {
        update(delta / 1000f)
    }

    override fun doScriptEnd() {
        onFinish()
        super.doScriptEnd()
    }

    /** Starts the action; by default it runs [onStart], the hook some steps override under that name. */
    open fun begin() = doStart()

    /** The same as [begin], under the name some steps override. */
    open fun doStart() = onStart()

    open fun update(dt: Float) = doTick(dt)

    /** The same as [update], under the name some steps override. */
    open fun doTick(f: Float) = applyProgress(f)

    /** The same as [update], under the name the grandpa scene steps override. */
    open fun applyProgress(f: Float) {}

    /** The same as [begin], under the name the grandpa scene steps override. */
    override fun onStart() = onComplete()

    open fun onComplete() {}

    open fun onFinish() {}

    /**
     * Finishes this action once the animation on [track] of the script's skeleton has completed
     * (a looping one never does) or the track is empty; [onEnd] runs just before.
     */
    fun updateTrack(track: Int, dt: Float, onEnd: (() -> Unit)? = null) {
        val entry = script?.spineObject?.state?.getCurrent(track)
        if (entry == null || (!entry.loop && entry.isComplete)) {
            onEnd?.invoke()
            finish()
        }
    }

    fun advanceTime(dt: Float) {
        time += dt
    }

    // The same as updateTrack, advanceTime and script, under the spellings some steps use.
    fun tickTrack(track: Int, dt: Float) = updateTrack(track, dt)
    fun tick(track: Int, dt: Float) = updateTrack(track, dt)
    fun runAt(track: Int, dt: Float, onEnd: (() -> Unit)? = null) = updateTrack(track, dt, onEnd)
    fun advanceTrack(track: Int, dt: Float, onEnd: (() -> Unit)? = null) = updateTrack(track, dt, onEnd)
    fun addTime(dt: Float) = advanceTime(dt)
    fun script(): ScriptSpineActor = script!!

    override fun toString(): String = name
}
