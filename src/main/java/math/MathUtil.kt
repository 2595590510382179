package math

import geom.Vector2
import util.RandomUtil
import kotlin.math.PI
import kotlin.math.sin

object MathUtil {
    /**
     * Where [value] lies between [from] (0) and [to] (1), clamped to 0..1. For example
     * progress(0.5, 0.3, 0.7) is 0.5, and any value past [to] gives 1. A range with [from] above
     * [to] runs backwards.
     */
    @JvmStatic
    fun progress(value: Float, from: Float, to: Float): Float = ((value - from) / (to - from)).coerceIn(0f, 1f)

    /** 0 up to [edge0], 1 from [edge1] on, and an eased ramp (3t² - 2t³) between them. */
    @JvmStatic
    fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = progress(x, edge0, edge1)
        return t * t * (3f - 2f * t)
    }

    /**
     * The area under the straight segment from [p0] to [p1] (x along, y up): the distance covered
     * while a speed changes linearly from p0.y to p1.y over the phase p0.x..p1.x.
     */
    @JvmStatic
    fun area(p0: Vector2, p1: Vector2): Float = (p1.x - p0.x) * (p0.y + p1.y) / 2f

    @JvmStatic
    fun distance(a: Vector2, b: Vector2): Float = a.distance(b)

    /** [value] moved by [offset] plus a random amount in -spread..spread. */
    @JvmStatic
    fun randomize(value: Float, spread: Float, offset: Float): Float = value + offset + RandomUtil.range(-spread, spread)

    /** Maps [value] from inMin..inMax onto outMin..outMax, clamped to the output range. */
    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (outMax - outMin) * progress(value, inMin, inMax)

    /** Softens [value] by [factor]: damp(6, 3) is 2. */
    @JvmStatic
    fun damp(value: Float, factor: Float): Float = value / factor

    /** A sine pulse over [period] seconds that swings between 0 and 2 * [amplitude]. */
    @JvmStatic
    fun wave(time: Float, period: Float, amplitude: Float): Float =
        amplitude * (1f + sin(2f * PI.toFloat() * time / period))
}
