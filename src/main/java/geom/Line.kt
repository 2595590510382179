package geom

/** A directed segment from a start point to an end point; the editing calls change it in place. */
class Line(start: Vector2, end: Vector2) {
    internal var start: Vector2 = start
        private set
    private var end: Vector2 = end

    fun end(): Vector2 = end

    /**
     * The way back from the end to the start (start - end): a walk's delta, the start minus it
     * being the end.
     */
    fun endPoint(): Vector2 = start - end

    fun copy(): Line = Line(Vector2(start), Vector2(end))

    fun reverse() {
        val s = start
        start = end
        end = s
    }

    /** Moves the end point along the line by [distance]; a negative distance shortens it. */
    fun extend(distance: Float) {
        end = end + (end - start).normalized() * distance
    }

    /** Moves the end point to [fraction] of the way from the start: 0.5 halves the line. */
    fun scaleTo(fraction: Float) {
        end = start + (end - start) * fraction
    }

    /**
     * Where this line, extended without limit, meets [other], also taken without limit: 0 at the
     * start, 1 at the end, below 0 behind the start. Null for parallel lines.
     */
    fun intersectionFraction(other: Line): Float? {
        val d = end - start
        val e = other.end - other.start
        val denominator = cross(d, e)
        if (denominator == 0f) return null
        return cross(other.start - start, e) / denominator
    }

    companion object {
        internal fun cross(a: Vector2, b: Vector2): Float = a.x * b.y - a.y * b.x
    }
}
