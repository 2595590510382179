// Stand-in for the engine's polyline: a line through points in scene coordinates.
package scene

import geom.Vector2

class Polyline(val points: Array<Vector2>) {
    /** The y of the line at [x], interpolated between the points around it. */
    fun yAt(x: Float): Float {
        if (points.isEmpty()) return 0f
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (x <= b.x) return if (b.x == a.x) b.y else a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return points.last().y
    }
}
