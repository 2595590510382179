/*
 * Exercises SpineActor's loading, animation tracks and actor attachment on one shared view, with
 * time driven by SimulatedClock. Loading is asynchronous: callbacks wait for clock frames, but an
 * actor that is already loaded calls back at once. Attaching puts one actor's skeleton into a
 * named slot of another's and hides the attached actor until it is detached.
 */
package app.actor

import app.landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene

class SpineActorTest {
    private val view = LandscapeView(PlayableScene().apply { dirUrl = "assets://village" })

    /**
     * The name also serves as the skeleton name, and 48 ms pass so the load has finished before
     * the test uses the actor.
     */
    private fun loadedActor(name: String): SpineActor {
        val actor = SpineActor(view)
        actor.name = name
        actor.skeletonName = name
        actor.loadAsync()
        SimulatedClock.advance(48)
        return actor
    }

    @Test
    fun loadCallsBackOnceAfterTheNextFrameAndAtOnceWhenLoaded() {
        val actor = SpineActor(view)
        actor.skeletonName = "dog"
        var calls = 0
        assertNotNull(actor.loadAsync { calls++ })
        assertEquals(0, calls)
        SimulatedClock.advance(160)
        assertEquals(1, calls)
        assertTrue(actor.isLoaded() && actor.spine.isLoaded)
        // Loaded: the callback runs before returning, and there is no task.
        assertNull(actor.loadAsync { calls++ })
        assertEquals(2, calls)
    }

    @Test
    fun repeatedLoadCallsBackOnlyOnceTheSkeletonIsCopied() {
        val actor = SpineActor(view)
        actor.skeletonName = "dog"
        val loadedAtCallback = mutableListOf<Boolean>()
        actor.loadAsync { loadedAtCallback += it.spine.isLoaded }
        // Asked again while the task runs, and again after it finished but before the copy.
        actor.loadAsync { loadedAtCallback += it.spine.isLoaded }
        // One 16 ms frame lets the load task end. The third request comes before the skeleton is
        // copied, yet every callback must still see the skeleton loaded.
        SimulatedClock.frame(16)
        actor.loadAsync { loadedAtCallback += it.spine.isLoaded }
        SimulatedClock.advance(48)
        assertEquals(listOf(true, true, true), loadedAtCallback)
    }

    @Test
    fun playedAnimationCompletesAndAFrameHoldsOnItsOwnTrack() {
        val actor = loadedActor("grandpa")
        var completed = 0
        actor.playAnimation(0, "walk/end").setListener { _, type, _, _ -> if (type == 3) completed++ }
        assertEquals("walk/end", actor.trackNames[0])
        SimulatedClock.advance(1200)
        assertEquals(1, completed)
        actor.setAnimationFrame(1, "idle/0", 15)
        SimulatedClock.advance(100)
        assertEquals("idle/0", actor.trackNames[1])
        // The frame is held, not played: frame 15 gives a track time of 15 / 30 = 0.5 s, and that
        // time is unchanged after 100 ms pass.
        assertEquals(0.5f, actor.trackEntries[1]!!.trackTime, 1e-4f)
        // Setting a frame on track 1 leaves track 0's animation in place.
        assertEquals("walk/end", actor.trackNames[0])
    }

    @Test
    fun attachedActorIsDrawnInTheSlotUntilDetached() {
        val grandma = loadedActor("grandma")
        val cat = loadedActor("cat")
        cat.isVisible = true
        grandma.attachActor(cat, -75f, 0f)
        // The cat is attached at an x offset of -75, its skeleton goes into grandma's "container"
        // slot, and the cat itself is hidden, so it is drawn only through that slot.
        assertSame(cat.spine, grandma.spine.slotSkeletons["container"])
        assertTrue(cat.isAttached() && grandma.hasAttachedActor(cat))
        assertFalse(cat.isVisible)
        grandma.detachActor(cat)
        assertNull(grandma.spine.slotSkeletons["container"])
        assertFalse(cat.isAttached())
        // Detaching empties the slot and makes the cat visible again.
        assertTrue(cat.isVisible)
    }
}
