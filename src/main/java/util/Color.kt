package util

/** An RGBA colour, each channel 0..1. */
class Color(r: Float, g: Float, b: Float, a: Float) {
    private val values = floatArrayOf(r, g, b, a)

    /** The live channels: r, g, b, a. */
    fun toArray(): FloatArray = values
}
