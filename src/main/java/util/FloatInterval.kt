/*
 * A mutable float range whose midpoint is computed on each read.
 */
package util

class FloatInterval(var start: Float, var end: Float) {
    /**
     * Follows later changes to start or end: 2 and 6 give 4.
     */
    val center: Float
        get() = (start + end) / 2f
}
