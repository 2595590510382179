package util

import org.junit.Assert.assertEquals
import org.junit.Test

class ItemUtilTest {
    @Test
    fun leftIsNegativeRightPositiveAndOppositeSwapsThem() {
        assertEquals(-1f, ItemUtil.sign(1), 0f)
        assertEquals(1f, ItemUtil.sign(2), 0f)
        assertEquals(2, ItemUtil.opposite(1))
        assertEquals(1, ItemUtil.opposite(2))
        assertEquals(4, ItemUtil.opposite(3))
        // A signed x maps back to the side whose sign it has.
        assertEquals(1, ItemUtil.directionOf(-0.5f))
        assertEquals(2, ItemUtil.directionOf(3f))
        assertEquals(-1f, ItemUtil.sign(ItemUtil.directionOf(-20f)), 0f)
    }
}
