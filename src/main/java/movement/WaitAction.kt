package movement

/**
 * Waits until the animation playing on track 0 has completed [n] more cycles (at least one); with
 * nothing playing on the track (none, or a pose held still) it ends at once.
 */
class WaitAction(private val n: Int = 0) : ScriptAction() {
    private var endTime = 0f

    override fun begin() {
        val entry = script!!.spineObject.state.getCurrent(0)
        if (entry == null || entry.isStopped || entry.trackDuration <= 0f) {
            finish()
            return
        }
        val cycle = if (entry.loop) (entry.trackTime / entry.trackDuration).toInt() else 0
        endTime = (cycle + maxOf(1, n)) * entry.trackDuration
    }

    override fun update(dt: Float) {
        val entry = script!!.spineObject.state.getCurrent(0)
        if (entry == null || entry.trackTime >= endTime) finish()
    }
}
