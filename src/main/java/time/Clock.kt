package time

import render.SimulatedClock

/** Program time in milliseconds, read from the one simulated clock that the frames run on. */
object Clock {
    @JvmStatic
    fun now(): Long = SimulatedClock.now

    @JvmField
    val timer = Timer()

    /** Runs callbacks once a delay has passed on the clock, checked at the end of each frame. */
    class Timer internal constructor() {
        fun post(callback: () -> Unit, delayMs: Long) {
            val due = now() + delayMs
            lateinit var check: (Long) -> Unit
            check = {
                if (now() >= due) {
                    SimulatedClock.removeFrameListener(check)
                    callback()
                }
            }
            SimulatedClock.onFrame(check)
        }
    }
}
