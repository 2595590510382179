package collision

import geom.Line
import geom.Vector2

object Intersections {
    /**
     * True when [point] lies past [line]: on the left of the line seen from its start toward its
     * end (x right, y up). A boundary line is laid so that its outside is on that side.
     */
    @JvmStatic
    fun intersects(line: Line, point: Vector2): Boolean {
        val end = line.end()
        val start = line.start
        return (end.x - start.x) * (point.y - start.y) - (end.y - start.y) * (point.x - start.x) > 0f
    }
}
