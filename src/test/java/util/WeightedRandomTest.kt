/*
 * Checks that weighted draws never return zero-weight entries, that all-zero weights throw on
 * next, and that pick runs one action per call.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Test

class WeightedRandomTest {
    @Test
    fun zeroWeightsAreNeverDrawn() {
        val draw = WeightedRandom(0f to "never", 1f to "a", 0f to "not either", 1f to "b")
        val seen = (1..2000).map { draw.next() }.toSet()
        assertEquals(setOf("a", "b"), seen)
    }

    @Test(expected = IllegalStateException::class)
    fun allZeroWeightsLeaveNothingToDraw() {
        WeightedRandom(arrayOf(0f to 1, 0f to 2)).next()
    }

    @Test
    fun pickRunsExactlyOneAction() {
        var runs = 0
        // A drawn zero-weight action would add 100, so only 50 single runs give exactly 50.
        repeat(50) { WeightedRandom.pick(0.5f to { runs++ }, 0.2f to { runs++ }, 0f to { runs += 100 }) }
        assertEquals(50, runs)
    }
}
