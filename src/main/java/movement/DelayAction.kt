/*
 * Finishes once its Timer.Delay has expired, and at once in begin when ms is zero or negative.
 */
package movement

import timer.Timer

/** Waits [ms] milliseconds on the clock. */
class DelayAction(private val ms: Long) : ScriptAction() {
    private var delay: Timer.Delay? = null

    override val name: String
        get() = "delay($ms)"

    override fun begin() {
        delay = Timer.Delay(ms)
        if (ms <= 0L) finish()
    }

    override fun update(dt: Float) {
        if (delay?.isExpired() != false) finish()
    }
}
