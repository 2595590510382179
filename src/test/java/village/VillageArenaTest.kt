package village

import app.actor.SpineActor
import config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock

class VillageArenaTest {
    @After
    fun tearDown() {
        AppConfig.isTestMode = false
    }

    @Test
    fun windBendsTheTreeRainReachesTheBusAndDetachEndsBoth() {
        AppConfig.isTestMode = true
        val village = VillageLandscape()
        val arena = village.arena
        village.attach()
        assertFalse(arena.handleCommand("1"))
        SimulatedClock.advance(100)
        assertTrue(arena.handleCommand("1"))
        assertFalse(arena.handleCommand("no_such_command"))
        // 12 m/s gives strength 0.64: the second storm animation, the tree bent against the wind.
        village.context.setWindSpeed(12f)
        val tree = arena.treeSpine!!.state.getCurrent(1)!!
        assertEquals(-0.64f, tree.alpha, 0.01f)
        val addition = arena.container.getChildByName("tree_add_spn") as SpineActor
        assertEquals("autumn_storm_leaf2", addition.spine.state.getCurrent(0)?.animationName)
        village.context.weather.setPrecipitation("rain")
        assertTrue(arena.eventBus.hasListeners("rain"))
        village.detach()
        assertFalse(arena.eventBus.hasListeners("rain"))
        // A detached arena no longer follows the weather.
        village.context.weather.setPrecipitation("none")
        village.context.weather.setPrecipitation("rain")
        assertFalse(arena.eventBus.hasListeners("rain"))
        village.dispose()
        assertTrue(arena.isDisposed)
    }
}
