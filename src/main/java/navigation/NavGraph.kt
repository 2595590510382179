package navigation

import geom.Vector2

/**
 * The walk graph of a landscape: numbered nav points at world positions (x, z) and the links
 * between them. Scripts walk to a point by its number; [toLandscape] puts a world position onto
 * the nearest link.
 */
class NavGraph {
    /** Nav point [index] at [position]; [links] are the points reached from it directly. */
    class Node(val index: Int, val position: Vector2) {
        val links = mutableListOf<Node>()
    }

    private val nodes = LinkedHashMap<Int, Node>()

    val points: Collection<Node>
        get() = nodes.values

    fun add(index: Int, x: Float, z: Float): Node = Node(index, Vector2(x, z)).also { nodes[index] = it }

    /** Links points [a] and [b] both ways. */
    fun link(a: Int, b: Int) {
        val na = getPoint(a)
        val nb = getPoint(b)
        na.links.add(nb)
        nb.links.add(na)
    }

    /** Throws for a number the graph does not have. */
    fun getPoint(index: Int): Node = nodes[index] ?: throw IllegalArgumentException("no nav point $index")

    /** The point of the graph's links nearest to [position]; a graph without links gives its nearest point. */
    fun toLandscape(position: Vector2): Vector2 {
        var best: Vector2? = null
        var bestDistance = Float.MAX_VALUE
        fun offer(p: Vector2) {
            val d = p.distance(position)
            if (d < bestDistance) {
                best = p
                bestDistance = d
            }
        }
        for (node in nodes.values) {
            offer(node.position)
            for (other in node.links) offer(nearestOnSegment(node.position, other.position, position))
        }
        return Vector2(best ?: position)
    }

    private fun nearestOnSegment(a: Vector2, b: Vector2, p: Vector2): Vector2 {
        val ab = b - a
        val lengthSq = ab.x * ab.x + ab.y * ab.y
        if (lengthSq == 0f) return a
        val t = (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / lengthSq).coerceIn(0f, 1f)
        return a + ab * t
    }
}
