package time

object TimeUtil {
    /** A stored time of 0 means none was recorded. */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L
}
