package util

import random.RandomSource

/**
 * Draws one of [items] with a chance in proportion to its weight: weights 2, 2 and 1 give 40%,
 * 40% and 20%. An item of weight 0 is never drawn.
 */
class WeightedRandom<T>(private val items: Array<out Pair<Float, T>>) {
    /** Throws IllegalStateException when no item has a positive weight. */
    fun next(): T {
        val total = items.sumOf { it.first.coerceAtLeast(0f).toDouble() }.toFloat()
        check(total > 0f) { "Nothing to draw: no item has a positive weight" }
        val r = RandomSource.DefaultRandom.nextFloat() * total
        var sum = 0f
        for ((weight, item) in items) {
            if (weight <= 0f) continue
            sum += weight
            if (r < sum) return item
        }
        // Rounding can leave r at the total; the last drawable item takes it.
        return items.last { it.first > 0f }.second
    }

    /** The same draw as [next], but null when no item has a positive weight. */
    fun choose(): T? = if (items.any { it.first > 0f }) next() else null

    /** The same as [next]. */
    fun pick(): T = next()

    companion object {
        /** The same draw over items given one by one. */
        operator fun <T> invoke(vararg items: Pair<Float, T>): WeightedRandom<T> = WeightedRandom(items)

        /** Runs one of the actions, drawn by weight. */
        @JvmStatic
        fun pick(vararg actions: Pair<Float, () -> Unit>) {
            WeightedRandom(actions).next()()
        }
    }
}
