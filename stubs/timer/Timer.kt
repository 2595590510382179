// Stand-in for the engine's timer on the simulated clock: after each delay onTick dispatches
// the timer itself, repeatCount times (0 = for ever).
package timer

import render.SimulatedClock
import rs.core.event.Signal

class Timer(var delay: Long, var repeatCount: Int = 0) {
    @JvmField val onTick = Signal()
    var isRunning = false
        private set
    var currentCount = 0
        private set
    private var startedAt = 0L
    private val listener: (Long) -> Unit = { check() }

    fun start() {
        if (isRunning) return
        isRunning = true
        startedAt = SimulatedClock.now
        SimulatedClock.onFrame(listener)
    }

    fun stop() {
        isRunning = false
        SimulatedClock.removeFrameListener(listener)
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    fun dispose() {
        reset()
        onTick.removeAll()
    }

    private fun check() {
        if (!isRunning || SimulatedClock.now - startedAt < delay) return
        startedAt = SimulatedClock.now
        currentCount++
        if (repeatCount != 0 && currentCount >= repeatCount) stop()
        onTick.dispatch(this)
    }

    /** A one-shot deadline: expired once durationMs have passed on the simulated clock. */
    class Delay(val durationMs: Long) {
        private val start = SimulatedClock.now

        fun isExpired(): Boolean = SimulatedClock.now - start >= durationMs
    }
}
