package orientation

import angle.AngleUtil

/**
 * Splits a facing angle into the idle pose suffix and the side. The poses are drawn facing right
 * (0, 45, 90, from_45 for 315, from_90 for 270); angles on the left side use the mirrored pose,
 * so 135 is pose "45" facing left (1).
 */
object DirectionResolver {
    @JvmStatic
    fun resolve(angle: Int): Pair<String, Int> {
        val snapped = AngleUtil.toDirection(angle.toFloat())
        val direction = if (AngleUtil.sideOf(snapped) == 1) 1 else 2
        val drawn = if (direction == 1) (540 - snapped) % 360 else snapped
        val suffix = when (drawn) {
            270 -> "from_90"
            315 -> "from_45"
            else -> drawn.toString()
        }
        return suffix to direction
    }
}
