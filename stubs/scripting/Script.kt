// Stand-in for the engine's script: a unit of behaviour that an actor runs
// (LandscapeActor.runScript), ticked on every frame while it runs, until it finishes or is
// cancelled. Subclasses fill the doScript* hooks; the actor that runs it is [host].
package scripting

import rs.core.event.Signal
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class Script {
    /** Dispatches this script once it has finished (or was cancelled). */
    val onFinishSignal = Signal()
    /** The actor running this script; set by LandscapeActor.runScript before the start. */
    var host: LandscapeActor? = null
    var isStarted = false
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    /** The same as [isCancelled]. */
    val cancelled: Boolean get() = isCancelled

    open fun start() {
        if (isStarted) return
        isStarted = true
        isRunning = true
        onAnyStart.dispatch(this)
        doScriptStart()
    }

    /** One frame of [delta] ms; does nothing unless running. */
    fun tick(delta: Long) {
        if (isRunning) doScriptTick(delta)
    }

    open fun finish() {
        if (isFinished) return
        isRunning = false
        isFinished = true
        doScriptEnd()
        onFinishSignal.dispatch(this)
        onAnyEnd.dispatch(this)
    }

    open fun cancel() {
        if (isFinished) return
        isCancelled = true
        doScriptCancel()
        finish()
    }

    companion object {
        /** Every script's start and end, for the host to print. */
        @JvmField val onAnyStart = Signal()
        @JvmField val onAnyEnd = Signal()
    }

    protected open fun doScriptStart() {}

    protected open fun doScriptTick(delta: Long) {}

    protected open fun doScriptCancel() {}

    protected open fun doScriptEnd() {}
}
