package math

import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test

class MathUtilTest {
    @Test
    fun progressIsClampedToZeroAndOne() {
        assertEquals(0.5f, MathUtil.progress(0.5f, 0.3f, 0.7f), 1e-6f)
        assertEquals(0f, MathUtil.progress(0.1f, 0.3f, 0.7f), 0f)
        assertEquals(1f, MathUtil.progress(0.9f, 0.3f, 0.7f), 0f)
        // A backwards range falls from 1 to 0.
        assertEquals(0.75f, MathUtil.progress(0.4f, 0.7f, 0.3f), 1e-6f)
    }

    @Test
    fun areaUnderALinearRampIsATrapezoid() {
        // Speed 130 falling to 0 over the phase 0.5..1 covers 32.5.
        assertEquals(32.5f, MathUtil.area(Vector2(0.5f, 130f), Vector2(1f, 0f)), 1e-4f)
    }
}
