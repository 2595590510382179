package movement

import timer.Timer

/** Puts the actor into its standing idle pose and waits [ms] milliseconds there. */
class IdleScript(private val ms: Int = 0) : ScriptAction() {
    private var delay: Timer.Delay? = null

    override fun begin() {
        script!!.actor.setStand()
        delay = Timer.Delay(ms.toLong())
        if (ms <= 0) finish()
    }

    override fun update(dt: Float) {
        if (delay?.isExpired() != false) finish()
    }
}
