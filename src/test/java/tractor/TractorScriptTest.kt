/*
 * Runs one tractor drive with its opening pause skipped and records the appear and disappear
 * events posted on the landscape's bus. It checks visibility at each stage and that the tractor's
 * own script takes over afterwards.
 */
package tractor

import app.landscape.LandscapeView
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene
import village.ScriptSpineActor

class TractorScriptTest {
    @Test
    fun theVillageHearsTheDriveThenTheRoutineResumesAfterAPause() {
        val view = LandscapeView(PlayableScene().apply { dirUrl = "assets://village" })
        val tractor = Tractor(view)
        val heard = ArrayList<String>()
        // The listeners go on before the drive is queued, so the appear sent within the first 100
        // ms is caught.
        val bus = ScriptSpineActor.busOf(view.landscape)
        bus.subscribe("appear", EventBus.EventListener { heard.add("appear") })
        bus.subscribe("disappear", EventBus.EventListener { heard.add("disappear") })
        // Flag 1 skips the pause before the drive.
        tractor.runScript(TractorScript {
            it.flags = 1u
            it.drive()
        })
        SimulatedClock.advance(100)
        assertEquals(listOf("appear"), heard)
        assertTrue(tractor.isVisible)
        SimulatedClock.advance(20_000)
        assertEquals(listOf("appear", "disappear"), heard)
        assertFalse(tractor.isVisible)
        // The tractor's own drives come after a pause of a minute at least.
        assertTrue(tractor.script is TractorScript)
        // 50 seconds is short of the minute's pause, so no third event may arrive yet.
        SimulatedClock.advance(50_000)
        assertEquals(2, heard.size)
    }
}
