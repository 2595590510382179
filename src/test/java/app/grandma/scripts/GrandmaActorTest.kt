package app.grandma.scripts

import config.AppConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scripting.Script
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.VillageLandscape

class GrandmaActorTest {
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    private fun isRoutine(grandma: Actor) = grandma.script is GrandmaBenchScript || grandma.script is GrandmaCoffeeScript

    @Test
    fun startedGrandmaLivesOnHerOwn() {
        // Test mode: only grandma is started, so no scene of grandpa's (his pan at the door) cuts
        // her routine short.
        AppConfig.isTestMode = true
        landscape.attach()
        SimulatedClock.advance(100)
        AppConfig.isTestMode = false
        val grandma = landscape.arena.grandma
        grandma.start()
        SimulatedClock.advance(100)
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

    @Test
    fun calledToPoseOnHerWayInSheComesOutAgain() {
        // Test mode: only grandma's routine runs.
        AppConfig.isTestMode = true
        landscape.attach()
        SimulatedClock.advance(100)
        val grandma = landscape.arena.grandma
        grandma.runDefaultScript()
        var goingIn = false
        val onStart: (Script) -> Unit = { if (it.host === grandma && it.javaClass.simpleName == "HomeEntry") goingIn = true }
        Script.onAnyStart.add(onStart)
        var waited = 0
        while (!goingIn && waited++ < 6000) SimulatedClock.advance(100)
        Script.onAnyStart.remove(onStart)
        assertTrue(goingIn)
        // Debug builds throw when the bench script finds her off the scene.
        AppConfig.debug = true
        try {
            assertTrue(landscape.handleCommand("mona"))
            SimulatedClock.advance(10_000)
            assertTrue(grandma.isHidden && grandma.script is GrandmaBenchScript)
        } finally {
            AppConfig.debug = false
            AppConfig.isTestMode = false
        }
    }
}
