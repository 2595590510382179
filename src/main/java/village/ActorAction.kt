package village

/**
 * A looping piece of behaviour run as a sub-script: onStart queues its opening, then each time its
 * queue runs empty onLoop queues one more loop while a draw stays under its weight, and finally
 * onEnd queues its ending, after which it ends.
 */
open class ActorAction : ScriptSpineActor("action") {
    private var weight = 0.5f
    private var ended = false

    /** The chance (0..1) that one more loop follows the last one. */
    fun setWeight(weight: Float) {
        this.weight = weight
    }

    protected open fun onLoop() {}

    protected open fun onEnd() {}

    override fun onUpdate() {
        if (ended) {
            finish()
            return
        }
        if (random.nextFloat() < weight) {
            onLoop()
        } else {
            ended = true
            onEnd()
        }
    }

    override fun onFirstIdle() {
        onLoop()
    }
}
