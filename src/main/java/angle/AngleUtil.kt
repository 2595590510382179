package angle

import kotlin.math.roundToInt

/**
 * Walk angles in degrees, 0..359, in steps of 45: 0 is right, 90 away from the viewer (into the
 * scene), 180 left and 270 toward the viewer.
 */
object AngleUtil {
    /** [angle] rounded to the nearest multiple of 45, in 0..315. */
    @JvmStatic
    fun snap(angle: Float): Float = toDirection(angle).toFloat()

    /** The 45-degree step nearest to [degrees], in 0..315; -45 gives 315. */
    @JvmStatic
    fun toDirection(degrees: Float): Int = (((degrees / 45f).roundToInt() * 45) % 360 + 360) % 360

    /** Moving straight away from the viewer, where the sign of x says nothing about facing. */
    @JvmStatic
    fun isBackward(angle: Int): Boolean = angle == 90

    /** The straight depth moves (90 and 270), allowed only where the caller says so. */
    @JvmStatic
    fun isBlocked(angle: Int): Boolean = angle == 90 || angle == 270

    /** A multiple of 90. */
    @JvmStatic
    fun isStraight(angle: Int): Boolean = angle % 90 == 0

    /** An odd multiple of 45; turning it by 45 makes it straight. */
    @JvmStatic
    fun isDiagonal(angle: Int): Boolean = angle % 90 == 45

    /** 1 (left) for angles between 90 and 270, 2 (right) for the others, 0 for 90 and 270. */
    @JvmStatic
    fun sideOf(angle: Int): Int = when {
        angle == 90 || angle == 270 -> 0
        angle in 91..269 -> 1
        else -> 2
    }

    /** The next step counterclockwise: [angle] + 45, wrapping 315 to 0. */
    @JvmStatic
    fun nextAngle(angle: Int): Int = (angle + 45) % 360
}
