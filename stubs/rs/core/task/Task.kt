// Stand-in for the engine's asynchronous task. start() runs doStart(); a plain task, like the
// engine's loads, finishes on the next simulated frame. Subclasses that do their own work
// override doStart() and call done() or fail().
package rs.core.task

import render.SimulatedClock
import rs.core.event.Signal

open class Task {
    val onStartSignal = Signal()
    val onFinishSignal = Signal()
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isSuccess = false
        private set
    private var finishCallback: ((Task) -> Unit)? = null

    fun setOnFinishCallbackFun(callback: ((Task) -> Unit)?) {
        finishCallback = callback
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        onStartSignal.dispatch(this)
        doStart()
    }

    protected open fun doStart() {
        SimulatedClock.runNextFrame { if (!isFinished) done() }
    }

    protected open fun doCancel() {}

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        doCancel()
        finish()
    }

    fun done() {
        if (isFinished) return
        isSuccess = true
        finish()
    }

    fun fail() = finish()

    private fun finish() {
        isFinished = true
        finishCallback?.invoke(this)
        onFinishSignal.dispatch(this)
    }
}
