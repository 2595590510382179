package app.cats

import config.AppConfig
import org.junit.After
import org.junit.Assert.assertFalse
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
        // The scene is played until one has ended in the cat's catch (about one play in three).
        var caught = false
        var plays = 0
        while (!caught && plays++ < 40) {
            val landscape = VillageLandscape()
            landscape.attach()
            SimulatedClock.advance(100)
            val arena = landscape.arena
            val played = HashMap<String, MutableList<String>>()
            val onAnimation: (SpineAnimationEvent) -> Unit = { e ->
                listOf(arena.grandma, arena.cat).firstOrNull { it.spine === e.spine }
                    ?.let { played.getOrPut(it.name!!) { ArrayList() }.add(e.name) }
            }
            SpineObject.onAnimationStart.add(onAnimation)
            assertTrue(landscape.handleCommand("grandma_cat_play"))
            // At most 9 steps of bows.
            SimulatedClock.advance(60_000)
            SpineObject.onAnimationStart.remove(onAnimation)
            // Each plays the bows kept under the other's name, from the start to the end or a catch.
            for ((name, other) in listOf("grandma" to "cat", "cat" to "grandma")) {
                val bows = played[name].orEmpty().filter { it.startsWith("$other/bow/") }
                assertTrue("$name: $bows", bows.firstOrNull() == "$other/bow/start" && bows.last() in listOf("$other/bow/end", "$other/bow/catch"))
            }
            caught = played["cat"].orEmpty().contains("grandma/bow/catch")
            // Both have left the play; after a catch the cat has run off and let the clew go.
            assertFalse(arena.grandma.isActivity("cat_play_grandma") || arena.cat.isActivity("cat_play_grandma"))
            assertTrue(arena.cat.spine.attachments["mouth_slot"].isNullOrEmpty())
            landscape.detach()
            landscape.dispose()
        }
        assertTrue(caught)
    }
}
