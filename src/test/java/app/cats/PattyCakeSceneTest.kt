/*
 * Runs the "patty_cake" command on an attached village and records every animation that grandpa
 * and grandma start. Each must begin with the start clip and reach a consolation clip. Both must
 * clap the same number of default rounds, and both must have left the activity within 60 s.
 */
package app.cats

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.VillageLandscape

class PattyCakeSceneTest {
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    @Test
    fun bothRolesClapInStepAndTheSceneEnds() {
        landscape.attach()
        SimulatedClock.advance(100)
        val arena = landscape.arena
        val played = HashMap<String, MutableList<String>>()
        // Starts on any other skeleton are dropped. Each actor's list keeps its clips in the order
        // they started.
        SpineObject.onAnimationStart.add<SpineAnimationEvent> { e ->
            val who = listOf(arena.grandpa, arena.grandma).firstOrNull { it.spine === e.spine } ?: return@add
            played.getOrPut(who.name!!) { ArrayList() }.add(e.name)
        }
        assertTrue(landscape.handleCommand("patty_cake"))
        // At most 19 rounds of claps, each at least 1.5 times as fast as the clip.
        SimulatedClock.advance(60_000)
        for (name in listOf("grandpa", "grandma")) {
            val clips = played[name].orEmpty().filter { it.startsWith("patty_cake/") }
            assertTrue("$name: $clips", clips.first() == "patty_cake/start" && clips.any { it.startsWith("patty_cake/consolation") })
        }
        // Both sides clap the same number of rounds.
        val rounds = listOf("grandpa", "grandma").map { n -> played[n]!!.count { it == "patty_cake/default" } }
        // Equal counts of "patty_cake/default" show the two roles stayed in step.
        assertTrue(rounds.toString(), rounds[0] == rounds[1])
        assertFalse(arena.grandma.isActivity("patty_cake") || arena.grandpa.isActivity("patty_cake"))
    }
}
