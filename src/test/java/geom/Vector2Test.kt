/*
 * Checks that normalizing (3, -4), whose length is 5, gives (0.6, -0.8), and that the zero vector
 * stays exactly zero.
 */
package geom

import org.junit.Assert.assertEquals
import org.junit.Test

class Vector2Test {
    @Test
    fun normalizedKeepsTheHeadingAndLeavesZeroAtZero() {
        val unit = Vector2(3f, -4f).normalized()
        assertEquals(0.6f, unit[0], 1e-6f)
        assertEquals(-0.8f, unit[1], 1e-6f)
        val zero = Vector2().normalized()
        assertEquals(0f, zero[0], 0f)
        assertEquals(0f, zero[1], 0f)
    }
}
