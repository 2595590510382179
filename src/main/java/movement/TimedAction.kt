package movement

/** Lasts [duration] milliseconds of frame time. */
open class TimedAction(private val duration: Int) : ScriptAction() {
    override fun update(dt: Float) {
        advanceTime(dt)
        if (time * 1000f >= duration) finish()
    }
}
