package util

/**
 * Direction helpers. Directions are 1 = left, 2 = right (the sides that SpineActor's side
 * suffixes "_left"/"_right" name), 3 = up and 4 = down (the level changes that
 * LevelTransitionScript takes).
 */
object ItemUtil {
    private const val LEFT = 1
    private const val RIGHT = 2
    private const val UP = 3
    private const val DOWN = 4

    /** -1 for left, 1 for right, 0 for any other direction. */
    @JvmStatic
    fun sign(direction: Int): Float = when (direction) {
        LEFT -> -1f
        RIGHT -> 1f
        else -> 0f
    }

    /** Left and right swap, as do up and down; any other value is returned as it is. */
    @JvmStatic
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    /** The same as [sign]. */
    @JvmStatic
    fun directionSign(direction: Int): Float = sign(direction)

    /** The same as [opposite]. */
    @JvmStatic
    fun oppositeDirection(direction: Int): Int = opposite(direction)

    /** The side a signed x points to: left below 0, right otherwise. */
    @JvmStatic
    fun directionOf(sign: Float): Int = if (sign < 0f) LEFT else RIGHT

    /** The side the actor faces for [direction]: left stays left, every other direction is right. */
    @JvmStatic
    fun directionIndex(direction: Int): Int = if (direction == LEFT) LEFT else RIGHT

    /** True for up and down, the directions that move to another level. */
    @JvmStatic
    fun isValidDirection(direction: Int): Boolean = direction == UP || direction == DOWN

    @JvmStatic
    fun directionName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> direction.toString()
    }
}
