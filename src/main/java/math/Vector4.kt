package math

/** Four floats, e.g. an RGBA colour. */
class Vector4(val x: Float, val y: Float, val z: Float, val w: Float)
