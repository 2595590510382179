/*
 * Runs the stork's arrival script and the chick's script on a simulated clock and follows each
 * actor's track 0 animation. It checks that the chick idles while the stork is away, that the
 * stork clatters once it is on the nest, and that the chick begs shortly after.
 */
package stork

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene

class StorkScriptsTest {
    @Test
    fun theChickBegsOnceTheStorkHasLandedOnTheNest() {
        val storks = StorkController()
        val scene = PlayableScene().apply { dirUrl = "assets://village" }
        scene.view.layerContainer.add(storks)
        scene.attach()
        storks.nest.worldX = 500f
        storks.nest.worldY = 80f
        // Both scripts start only in the nest's load callback, after the nest has been placed and
        // started.
        storks.nest.loadAsync {
            storks.nest.start()
            storks.stork.runScript(StorkArrivalScript(storks))
            storks.chick.runScript(ChickScript(storks))
        }
        SimulatedClock.advance(1000)
        assertFalse(storks.isStorkOnNest())
        assertEquals("idle", storks.chick.trackNames[0])
        SimulatedClock.advance(20_000)
        assertTrue(storks.isStorkOnNest())
        assertEquals("clatter", storks.stork.trackNames[0])
        SimulatedClock.advance(1500)
        assertEquals("beg", storks.chick.trackNames[0])
    }
}
