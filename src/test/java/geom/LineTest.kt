/*
 * Checks Line geometry: the point where another line crosses it, as a fraction of its length;
 * which side of a directed boundary a point lies on; and how extend and scaleTo move the end
 * point.
 */
package geom

import collision.Intersections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LineTest {
    @Test
    fun fractionAlongTheLineWhereTheOtherCrossesIt() {
        val step = Line(Vector2(0f, 0f), Vector2(100f, 0f))
        // The crossing at x 25 lies a quarter of the way along the 100-unit line.
        assertEquals(0.25f, step.intersectionFraction(Line(Vector2(25f, -10f), Vector2(25f, 10f)))!!, 1e-6f)
        // Behind the start gives a negative fraction; parallel lines never meet.
        assertEquals(-0.5f, step.intersectionFraction(Line(Vector2(-50f, 5f), Vector2(-50f, 6f)))!!, 1e-6f)
        assertNull(step.intersectionFraction(Line(Vector2(0f, 5f), Vector2(10f, 5f))))
    }

    @Test
    fun pointPastABoundaryLiesLeftOfItsDirection() {
        // The left viewport side runs into the scene; its outside is further left.
        val leftSide = Line(Vector2(-300f, 0f), Vector2(-300f, 500f))
        assertTrue(Intersections.intersects(leftSide, Vector2(-400f, 10f)))
        assertFalse(Intersections.intersects(leftSide, Vector2(0f, 10f)))
        // Reversing swaps which side counts as outside, so the same point no longer intersects.
        leftSide.reverse()
        assertFalse(Intersections.intersects(leftSide, Vector2(-400f, 10f)))
    }

    @Test
    fun extendAndScaleMoveOnlyTheEnd() {
        val line = Line(Vector2(0f, 0f), Vector2(0f, 100f))
        line.extend(50f)
        // extend adds 50 to the length, so the end moves from 100 to 150 along y.
        assertEquals(150f, line.end()[1], 1e-4f)
        line.scaleTo(0.5f)
        line.extend(-25f)
        // Trace: scaling 150 by 0.5 gives 75, and extending by -25 leaves 50.
        assertEquals(50f, line.end()[1], 1e-4f)
    }
}
