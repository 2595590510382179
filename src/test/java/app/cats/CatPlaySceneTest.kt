package app.cats

import config.AppConfig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.VillageLandscape

class CatPlaySceneTest {
    @After
    fun tearDown() {
        AppConfig.isTestMode = false
    }

    @Test
    fun theCatComesToPlayAndBothBowToAnEnd() {
        AppConfig.isTestMode = true
        val landscape = VillageLandscape()
        landscape.attach()
        SimulatedClock.advance(100)
        val arena = landscape.arena
        val played = HashMap<String, MutableList<String>>()
        SpineObject.onAnimationStart.add<SpineAnimationEvent> { e ->
            val who = listOf(arena.grandma, arena.cat).firstOrNull { it.spine === e.spine } ?: return@add
            played.getOrPut(who.name!!) { ArrayList() }.add(e.name)
        }
        assertTrue(landscape.handleCommand("grandma_cat_play"))
        // At most 9 steps of bows.
        SimulatedClock.advance(60_000)
        // Each plays the bows kept under the other's name, from the start to the end or a catch.
        for ((name, other) in listOf("grandma" to "cat", "cat" to "grandma")) {
            val bows = played[name].orEmpty().filter { it.startsWith("$other/bow/") }
            assertTrue("$name: $bows", bows.firstOrNull() == "$other/bow/start" && bows.last() in listOf("$other/bow/end", "$other/bow/catch"))
        }
        landscape.detach()
        landscape.dispose()
    }
}
