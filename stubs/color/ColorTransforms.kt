// Stand-in for the engine's colour transforms: a FloatArray of 4 multipliers (r, g, b, a), then
// 4 offsets. Nothing is drawn; the values are only computed and stored.
package color

import math.Vector4
import util.Color

fun createColorTransform(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

/** Sets the colour multipliers of [ct] to the colour [rgb] (0xRRGGBB) and clears its offsets. */
fun setColorTint(ct: FloatArray, rgb: Int) {
    ct[0] = (rgb shr 16 and 0xFF) / 255f
    ct[1] = (rgb shr 8 and 0xFF) / 255f
    ct[2] = (rgb and 0xFF) / 255f
    for (i in 4 until 8) ct[i] = 0f
}

/** Writes into [out] the transform that applies [first], then [second]; [out] may be either. */
fun concatColorTransforms(first: FloatArray, second: FloatArray, out: FloatArray) {
    val result = FloatArray(8)
    for (i in 0 until 4) {
        result[i] = first[i] * second[i]
        result[i + 4] = first[i + 4] * second[i] + second[i + 4]
    }
    result.copyInto(out)
}

object ColorTransforms {
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** A transform that only sets the alpha multiplier. */
    fun alpha(alpha: Float): FloatArray = createColorTransform(alpha)

    /** A copy of [ct] whose multipliers are multiplied by [color]'s channels. */
    fun tint(ct: FloatArray, color: Color): FloatArray {
        val result = ct.copyOf()
        for (i in 0 until 4) result[i] *= color.toArray()[i]
        return result
    }

    /** A transform that multiplies by the colour (x, y, z, w) = (r, g, b, a). */
    fun fromColor(color: Vector4): FloatArray = floatArrayOf(color.x, color.y, color.z, color.w, 0f, 0f, 0f, 0f)
}
