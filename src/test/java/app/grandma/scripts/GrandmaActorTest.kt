package app.grandma.scripts

import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.VillageLandscape

class GrandmaActorTest {
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    private fun isRoutine(grandma: Actor) = grandma.script is GrandmaBenchScript || grandma.script is GrandmaCoffeeScript

    @Test
    fun startedGrandmaLivesOnHerOwn() {
        landscape.attach()
        SimulatedClock.advance(100)
        val grandma = landscape.arena.grandma
        assertTrue(isRoutine(grandma))
        val played = HashSet<String>()
        SpineObject.onAnimationStart.add<SpineAnimationEvent> { if (it.spine === grandma.spine) played.add(it.name) }
        // Her routine ends after 180 s; she goes back into the house and, after an idle spell
        // there, comes out for the next one.
        SimulatedClock.advance(240_000)
        assertTrue(played.toString(), played.contains("home_in"))
        SimulatedClock.advance(60_000)
        assertTrue(isRoutine(grandma) && grandma.script!!.isRunning)
        assertTrue(played.toString(), played.contains("home_out"))
    }
}
