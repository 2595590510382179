package character

/**
 * The way out of the house and back in that a scene gives the actor: each an (actor, door)
 * animation pair, and the time in seconds going in takes (setSpeed; unset = the behaviour's own).
 */
class HomeAnimations(val homeOut: Pair<String, String>, val homeIn: Pair<String, String>) {
    private var duration = Float.NaN

    fun setSpeed(seconds: Float) {
        duration = seconds
    }

    /** The way in. */
    fun getSequence(): Pair<String, String>? = homeIn

    fun getDuration(): Float? = if (duration.isNaN()) null else duration
}
