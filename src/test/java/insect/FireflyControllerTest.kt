/*
 * Checks the firefly controller's pool. getFree hands out an insect, and the fly helper makes it
 * appear, loads it and starts a flight script. Once the flight ends, the same insect is handed out
 * again. A second test checks track 1, which only the firefly fills, with glow.
 */
package insect

import insect.FireflyActor.FireflyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene

class FireflyControllerTest {
    private val controller = FireflyController().also {
        val scene = PlayableScene().apply { dirUrl = "assets://village" }
        scene.view.layerContainer.add(it)
        scene.attach()
    }

    private fun fly(type: FireflyType): FireflyActor {
        val insect = controller.getFree(type)
        insect.appear()
        insect.loadAsync { insect.runScript(FlyScript()) }
        SimulatedClock.advance(100)
        return insect
    }

    @Test
    fun handsOutAFreeInsectAndTakesItBackOnceItHasFlownAway() {
        val first = fly(FireflyType.BUTTERFLY)
        // While the first insect is busy, a different one is handed out.
        assertNotSame(first, controller.getFree(FireflyType.BUTTERFLY))
        // A minute lets the flight end: the script is gone, the insect is hidden and it is back in
        // the pool.
        SimulatedClock.advance(60_000)
        assertNull(first.script)
        assertFalse(first.isVisible)
        assertSame(first, controller.getFree(FireflyType.BUTTERFLY))
    }

    @Test
    fun onlyAFireflyGlowsInFlight() {
        assertEquals("glow", fly(FireflyType.FIREFLY).trackNames[1])
        assertEquals("", fly(FireflyType.MOTH).trackNames[1])
    }
}
