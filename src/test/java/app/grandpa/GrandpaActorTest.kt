/*
 * Starts grandpa in an attached village and checks his wander script, the transition and offset
 * tables his moves use, and how his home exit and entry pick their animations. Animation starts
 * are collected through SpineObject.onAnimationStart and filtered to grandpa's skeleton where only
 * his clips matter.
 */
package app.grandpa

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.VillageLandscape

class GrandpaActorTest {
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    /**
     * Attaches the landscape and advances 100 ms so the arena has made grandpa.
     */
    private fun startedGrandpa(): GrandpaActor {
        landscape.attach()
        SimulatedClock.advance(100)
        return landscape.arena.grandpa
    }

    @Test
    fun startedGrandpaPicksAnActivityAndPlaysItsAnimations() {
        val grandpa = startedGrandpa()
        assertTrue(grandpa.script is GrandpaWanderScript)
        val played = ArrayList<String>()
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent -> if (e.spine === grandpa.spine) played.add(e.name) }
        // His wander pauses 20-30 s, then starts a scene of his own.
        SimulatedClock.advance(40_000)
        assertTrue(played.isNotEmpty())
        assertNotEquals("", grandpa.trackNames[0])
    }

    @Test
    fun transitionsMatchTheNamesMoveBehaviorPasses() {
        val grandpa = GrandpaActor(landscape.view)
        // MoveBehavior strips "walk/" from both names and prefixes the result with it again.
        assertEquals(1, grandpa.getTransitionAnimations("0", "45")!!.size)
        assertTrue(grandpa.getTransitionAnimations("0", "45")!![0].startsWith("0_to_45"))
        // Leaving a mowing pose for a diagonal walk gives the rotation_walk turn, not the plain
        // one.
        assertArrayEquals(arrayOf("rotation_walk/0_to_45"), grandpa.getTransitionAnimations("mow/mow_finish2", "diagonal_walk_45"))
        // After the happy home exit, a straight walk gets "walk/start", while a 45 walk has no
        // transition at all and gives null.
        assertArrayEquals(arrayOf("walk/start"), grandpa.getTransitionAnimations("home_out/homeout_happy", "0"))
        assertNull(grandpa.getTransitionAnimations("home_out/homeout_happy", "45"))
        // The offset is looked up by the track name MoveBehavior built: "walk/<turn>".
        assertEquals(26f, grandpa.getAnimationOffset("walk/0_to_45_left")!!.x)
        assertNull(grandpa.getAnimationOffset("walk/0"))
    }

    @Test
    fun homeOutFollowsTheMoodAndHomeInTheScene() {
        val grandpa = startedGrandpa()
        grandpa.state.setMood(1)
        assertEquals("home_out/homeout_happy", grandpa.getHomeOutSequence(0).first)
        grandpa.spine.missingAnimations.add("home_out/homeout_sad")
        grandpa.state.setMood(2)
        // With the sad clip marked missing, mood 2 falls back to the plain "home_out" name. Mood 1
        // gives the happy one.
        assertEquals("home_out", grandpa.getHomeOutSequence(0).first)

        // A scene's own pair wins over the drawn home-in.
        val entry = GrandpaActor.HomeEntryScript(grandpa).apply { setAnimations(Pair("well/home_in_45", "open_home_in_well")) }
        grandpa.runScript(object : GrandpaBaseScene("home_in") {
            override fun onStart() = enqueueCommand(entry)
        })
        SimulatedClock.advance(100)
        assertEquals("well/home_in_45", grandpa.trackNames[0])
    }

    @Test
    fun homeInDrawsEverySceneMode() {
        val grandpa = startedGrandpa()
        val doors = HashSet<String>()
        // Not filtered by skeleton: a door clip started on any skeleton counts.
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent -> doors.add(e.name) }
        // Sixty home entries, each run inside a fresh "home_in" scene, give every door clip its
        // chance to be drawn.
        repeat(60) {
            val entry = GrandpaActor.HomeEntryScript(grandpa)
            grandpa.runScript(object : GrandpaBaseScene("home_in") {
                override fun onStart() = enqueueCommand(entry)
            })
            SimulatedClock.advance(100)
        }
        // The plain home-in, the scene, the pig let out and the pan scene.
        assertTrue(doors.containsAll(listOf("open_home_in", "open_home_in_scene", "open_scene_pig2", "open_with_pan")))
    }
}
