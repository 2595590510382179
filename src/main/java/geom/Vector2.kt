package geom

import util.RandomUtil
import kotlin.math.sqrt

/**
 * A pair of floats: a world position (x, z), an offset or a velocity. The components live in one
 * array that [toArray] hands out, so writing into that array changes the vector.
 */
class Vector2(x: Float, y: Float) {
    private val values = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    /** Both components take [value]; Vector2(0f) is the zero vector. */
    constructor(value: Float) : this(value, value)

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    constructor(other: Vector2) : this(other.x, other.y)

    val x: Float
        get() = values[0]

    val y: Float
        get() = values[1]

    val length: Float
        get() = sqrt(x * x + y * y)

    /** The live backing array: index 0 is x, index 1 is y. */
    fun toArray(): FloatArray = values

    /** The same as [toArray]. */
    fun coords(): FloatArray = values

    /** The same as [toArray]. */
    fun values(): FloatArray = values

    operator fun get(index: Int): Float = values[index]

    operator fun plus(other: Vector2): Vector2 = Vector2(x + other.x, y + other.y)

    operator fun minus(other: Vector2): Vector2 = Vector2(x - other.x, y - other.y)

    operator fun times(factor: Float): Vector2 = Vector2(x * factor, y * factor)

    operator fun div(divisor: Float): Vector2 = Vector2(x / divisor, y / divisor)

    /** The unit vector of the same heading; the zero vector stays zero. */
    fun normalized(): Vector2 {
        val len = length
        return if (len == 0f) Vector2() else this / len
    }

    fun distance(other: Vector2): Float = (this - other).length

    override fun toString(): String = "($x, $y)"

    companion object {
        /** An offset whose components are each drawn from -range..range. */
        @JvmStatic
        fun random(range: Float): Vector2 = Vector2(RandomUtil.range(-range, range), RandomUtil.range(-range, range))
    }
}
