package village

import animal.script.GoToTargetScript
import app.scene.walk.WalkMap
import config.AppConfig
import movement.MoveBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import geom.Vector2
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject

/** Walks and level changes of the village's actors on its nav graph and levels. */
class VillageWalkTest {
    private val village by lazy {
        AppConfig.isTestMode = true
        VillageLandscape().apply {
            attach()
            SimulatedClock.advance(1000)
        }
    }

    /** The dog loaded and spawned, as its own start would leave it. */
    private fun spawnedDog() = village.arena.dog.apply {
        loadAsync()
        SimulatedClock.advance(100)
        activate()
    }

    @After
    fun tearDown() {
        village.detach()
        village.dispose()
        AppConfig.isTestMode = false
    }

    @Test
    fun walkArrivesAtItsNavPointAtTheActorsSpeed() {
        val dog = spawnedDog()
        // From the road (nav point 4) up to the tree (nav point 8).
        val from = village.arena.navGraph.getPoint(4).position
        val to = village.arena.navGraph.getPoint(8).position
        dog.worldX = from.x
        dog.worldZ = from.y
        val walk = MoveBehavior(8)
        dog.runScript(object : ScriptSpineActor("walk") {
            override fun onStart() = enqueueCommand(walk)
        })
        val speed = dog.walkSpeed * dog.speedOrDefault
        val ms = (from.distance(to) / speed * 1000f).toLong()
        SimulatedClock.advance(ms * 9 / 10)
        assertEquals("walk/default", dog.trackNames[0])
        assertFalse(walk.isFinished)
        SimulatedClock.advance(ms / 10 + 200)
        assertTrue(walk.isFinished)
        // The walk stops on the frame that reaches the point: within two frame steps of it.
        val step = speed * 0.016f
        assertEquals(to.x, dog.worldX, 2 * step)
        assertEquals(to.y, dog.worldZ, 2 * step)
    }

    @Test
    fun levelTravelTimeIsTenMsPerDepthUnit() {
        val dog = village.arena.dog
        assertEquals(0L, dog.getTravelTimeMs(WalkMap.Zone.BACKYARD))
        dog.levelId = WalkMap.Zone.ROAD
        // The road lies at z 1000, the backyard at 1500, the tree at 1200.
        assertEquals(5000L, dog.getTravelTimeMs(WalkMap.Zone.BACKYARD))
        assertEquals(2000L, dog.getTravelTimeMs(WalkMap.Zone.TREE))
        // Staying on the level takes one to four whole seconds.
        val stay = dog.getTravelTimeMs(WalkMap.Zone.ROAD)
        assertTrue(stay in 1000L..4000L && stay % 1000L == 0L)
    }

    @Test
    fun goingToAnotherLevelStaysOutOfSightForTheTravelTime() {
        val dog = spawnedDog()
        dog.levelId = WalkMap.Zone.ROAD
        dog.worldX = 400f
        var ended = false
        dog.runScript(GoToTargetScript(SceneRoot(300f, WalkMap.Zone.TREE))) { ended = true }
        var hiddenMs = 0L
        repeat(1000) {
            SimulatedClock.advance(16)
            if (!dog.isVisible) hiddenMs += 16
        }
        assertTrue(ended)
        // Road (z 1000) to tree (z 1200): 2000 ms.
        assertEquals(2000f, hiddenMs.toFloat(), 16f)
        // It walks in on the tree level and stays at its depth.
        assertEquals(WalkMap.Zone.TREE, dog.levelId)
        assertEquals(1200f, dog.worldZ, 0f)
    }

    @Test
    fun grandpaWalksOnAfterTheTransitionIntoADiagonalAndKeepsHisDepth() {
        val grandpa = village.arena.grandpa
        grandpa.loadAsync()
        SimulatedClock.advance(100)
        grandpa.activate()
        grandpa.worldX = 0f
        grandpa.worldZ = 1000f
        val played = ArrayList<String>()
        val onAnimation: (SpineAnimationEvent) -> Unit = { if (it.spine === grandpa.spine) played += it.name }
        SpineObject.onAnimationStart.add(onAnimation)
        // Walking straight, he is sent up and along: a transition leads into the diagonal walk.
        grandpa.trackNames[0] = "walk/0"
        val diagonal = MoveBehavior(Vector2(400f, 1200f))
        grandpa.runScript(object : ScriptSpineActor("walk") {
            override fun onStart() = enqueueCommand(diagonal)
        })
        SimulatedClock.advance(60_000)
        SpineObject.onAnimationStart.remove(onAnimation)
        assertTrue(played.toString(), played.any { "_to_" in it })
        assertTrue(diagonal.isFinished)
        assertEquals(1200f, grandpa.worldZ, 20f)
    }
}
