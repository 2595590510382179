/*
 * Tests how the horse chooses poses and how its scripts follow one another. The season and the
 * barrier decide which pose kinds randomPose and poseFor give. A started horse moves from script
 * to script and runs a queued script with a callback, and a standing horse plays tail and head
 * overlays. The listeners are fields, so tearDown can remove them and reset test mode after each
 * test.
 */
package app.horse

import app.landscape.LandscapeView
import config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scene.PlayableScene
import scripting.Script
import village.VillageLandscape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class HorseTest {
    private val started = ArrayList<Script>()
    private val listener: (Script) -> Unit = { started.add(it) }

    private val overlays = HashSet<String>()
    /**
     * Keeps only animation starts on tracks 1 and 2 of skeletons whose parent is a Horse.
     */
    private val onAnimation: (SpineAnimationEvent) -> Unit = { if (it.spine.parent is Horse && it.track in 1..2) overlays.add(it.name) }

    @After
    fun tearDown() {
        scripting.Script.onAnyStart.remove(listener)
        SpineObject.onAnimationStart.remove(onAnimation)
        AppConfig.isTestMode = false
    }

    @Test
    fun theBarrierFoldsTheSeasonalPosesOntoTheSpot() {
        val scene = PlayableScene()
        val horse = Horse(LandscapeView(scene))
        scene.context.season.id = "winter"
        // In winter the random pose kind is 4 or 5; with the barrier up it is 0 or 1.
        assertTrue(horse.randomPose().kind in 4..5)
        scene.barrier.isVisible = true
        assertTrue(horse.randomPose().kind in 0..1)
        // Behind the barrier, poseFor maps 2 and 5 to kinds 0 and 1, and 6 and 7 stay as they are.
        assertEquals(listOf(0, 1, 6, 7), listOf(2, 5, 6, 7).map { horse.poseFor(it).kind })
    }

    @Test
    fun startedTheHorseGoesFromScriptToScriptAndRunsWhatIsQueued() {
        // In test mode the arena makes its actors without starting them.
        AppConfig.isTestMode = true
        val village = VillageLandscape().apply { dirUrl = "assets://village" }
        // Behind the barrier every pose grazes on the spot.
        village.barrier.isVisible = true
        village.attach()
        SimulatedClock.advance(200)
        val horse = village.arena.horse
        // A fixed 500 ms pause makes the horse change scripts many times within 30 s.
        horse.pauseRange = 500L..500L
        scripting.Script.onAnyStart.add(listener)
        horse.start()
        SimulatedClock.advance(30_000)
        val own = started.filter { it.host === horse }
        // At least four of the horse's own scripts started, including a HorseScript and a
        // HorsePose, and none was cancelled.
        assertTrue(own.size >= 4 && own.any { it is HorseScript } && own.any { it is HorsePose })
        assertTrue(own.none { it.isCancelled })
        var done: Script? = null
        val pose = horse.poseFor(6)
        // The queued pose runs, and the callback receives that same pose object.
        horse.queueRunScript(pose) { done = it }
        SimulatedClock.advance(10_000)
        assertSame(pose, done)
    }

    @Test
    fun aStandingHorseMovesItsTailAndHead() {
        AppConfig.isTestMode = true
        val village = VillageLandscape().apply { dirUrl = "assets://village" }
        village.attach()
        SimulatedClock.advance(200)
        val horse = village.arena.horse
        // A 60 s pause keeps the horse standing in a single HorseScript for the whole 15 s window.
        horse.pauseRange = 60_000L..60_000L
        SpineObject.onAnimationStart.add(onAnimation)
        horse.runScript(HorseScript())
        // The tail's first overlay comes within 8 to 12 s, the head's within 1 to 3 s.
        SimulatedClock.advance(15_000)
        assertTrue(overlays.toString(), overlays.any { it.startsWith("tracks/tail") } && overlays.any { it == "tracks/waving_mane" || it == "tracks/head_neighs" })
    }
}
