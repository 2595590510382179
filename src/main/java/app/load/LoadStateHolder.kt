package app.load

import geom.Vector2
import navigation.NavGraph

/** The nav slots of what the village has loaded, each with the positions it offers. */
class LoadStateHolder {
    private val slots = LinkedHashMap<Int, List<Vector2>>()

    /** Every point of [graph] becomes a loaded slot offering its position. */
    fun load(graph: NavGraph) {
        slots.clear()
        for (node in graph.points) slots[node.index] = listOf(node.position)
    }

    /** The positions of [slot]; throws for a slot that is not loaded. */
    fun get(slot: Int): List<Vector2> = slots[slot] ?: throw IllegalStateException("slot $slot is not loaded")

    /** The loaded ones of [ids], in their order. */
    fun filterSlots(ids: List<Int>): List<Int> = ids.filter { it in slots }
}
