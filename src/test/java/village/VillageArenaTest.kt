/*
 * Runs a whole village landscape on a simulated clock and checks its arena. Actors pick and play
 * their own activities, pausing stops every new script and animation, commands are accepted only
 * after the clock has moved, wind and rain reach the tree and the bus until detach, traces toggle
 * back on, and commands take grandpa out of his own routine. Script and animation starts are
 * gathered through the global onAnyStart and onAnimationStart hooks. tearDown removes both hooks
 * and resets the paused flag and test mode so they don't carry into later tests.
 */
package village

import app.actor.SpineActor
import app.cats.PlayDogStickScript
import config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scripting.Script

class VillageArenaTest {
    /**
     * Holds every script start seen while onStart is hooked, across all actors.
     */
    private val started = mutableListOf<Script>()
    private val animated = mutableListOf<SpineAnimationEvent>()
    private val onStart: (Script) -> Unit = { started += it }
    private val onAnimation: (SpineAnimationEvent) -> Unit = { animated += it }

    @After
    fun tearDown() {
        Script.onAnyStart.remove(onStart)
        SpineObject.onAnimationStart.remove(onAnimation)
        AppConfig.actorsPaused.value = false
        AppConfig.isTestMode = false
    }

    /** Whole scripts (not steps or their inner parts) that [actor] started after its first, the routine that picks them. */
    private fun activitiesOf(actor: Any) =
        started.filter { it.host === actor && it is ScriptSpineActor && it.javaClass.enclosingClass == null }.drop(1)

    /**
     * Lists the animations started on actor's skeleton, matched by the spine's parent, with each
     * name once.
     */
    private fun animationsOf(actor: Any) = animated.filter { it.spine.parent === actor }.map { it.name }.distinct()

    @Test
    fun startedActorsPickTheirActivitiesOnTheirOwn() {
        val village = VillageLandscape()
        val arena = village.arena
        Script.onAnyStart.add(onStart)
        SpineObject.onAnimationStart.add(onAnimation)
        village.attach()
        // Fifteen simulated minutes give each actor time for at least two activities after its
        // first.
        SimulatedClock.advance(15 * 60_000L)
        for (actor in listOf(arena.grandpa, arena.grandma, arena.dog, arena.cat)) {
            val activities = activitiesOf(actor).map { it.javaClass.simpleName }
            assertTrue("${actor.name} ran activities: $activities", activities.size > 1)
            assertTrue("${actor.name} played: ${animationsOf(actor)}", animationsOf(actor).size > 1)
        }
        village.detach()
        village.dispose()
    }

    @Test
    fun pausedActorsStartNothingAndResumedOnesLiveAgain() {
        val village = VillageLandscape()
        val arena = village.arena
        village.attach()
        SimulatedClock.advance(60_000L)
        // The pause is set, and 100 ms pass before the hooks go on, so nothing started before the
        // pause is counted.
        AppConfig.actorsPaused.value = true
        SimulatedClock.advance(100)
        Script.onAnyStart.add(onStart)
        SpineObject.onAnimationStart.add(onAnimation)
        SimulatedClock.advance(5 * 60_000L)
        assertEquals(emptyList<String>(), started.map { "${it.host?.name} ${it.javaClass.simpleName}" })
        assertEquals(emptyList<String>(), animated.map { "${it.spine.parent?.name} ${it.name}" })
        AppConfig.actorsPaused.value = false
        SimulatedClock.advance(5 * 60_000L)
        // Pausing put fresh actors in place; resuming starts those.
        for (actor in listOf(arena.grandpa, arena.grandma, arena.dog, arena.cat)) {
            assertTrue("${actor.name} started scripts", started.any { it.host === actor })
            assertTrue("${actor.name} played", animationsOf(actor).isNotEmpty())
        }
        village.detach()
        village.dispose()
    }

    @Test
    fun windBendsTheTreeRainReachesTheBusAndDetachEndsBoth() {
        AppConfig.isTestMode = true
        val village = VillageLandscape()
        val arena = village.arena
        village.attach()
        // A command is refused before the clock has moved and accepted after 100 ms, and an
        // unknown name is refused.
        assertFalse(arena.handleCommand("1"))
        SimulatedClock.advance(100)
        assertTrue(arena.handleCommand("1"))
        assertFalse(arena.handleCommand("no_such_command"))
        // 12 m/s gives strength 0.64: the second storm animation, the tree bent against the wind.
        village.context.setWindSpeed(12f)
        // Track 1 of the tree's spine carries the bend, and its alpha is expected to be minus the
        // wind strength.
        val tree = arena.treeSpine!!.state.getCurrent(1)!!
        assertEquals(-0.64f, tree.alpha, 0.01f)
        val addition = arena.container.getChildByName("tree_add_spn") as SpineActor
        assertEquals("autumn_storm_leaf2", addition.spine.state.getCurrent(0)?.animationName)
        village.context.weather.setPrecipitation("rain")
        assertTrue(arena.eventBus.hasListeners("rain"))
        village.detach()
        // Detach drops the arena's rain listener, and changing the weather afterwards must not
        // bring it back.
        assertFalse(arena.eventBus.hasListeners("rain"))
        // A detached arena no longer follows the weather.
        village.context.weather.setPrecipitation("none")
        village.context.weather.setPrecipitation("rain")
        assertFalse(arena.eventBus.hasListeners("rain"))
        village.dispose()
        assertTrue(arena.isDisposed)
    }

    @Test
    fun aHiddenTraceShowsAgain() {
        val village = VillageLandscape()
        val arena = village.arena
        village.attach()
        SimulatedClock.advance(100)
        arena.setTraceVisible(arena.dog, true)
        // Showing, hiding and showing again must leave a trace child named after the dog.
        arena.setTraceVisible(arena.dog, false)
        arena.setTraceVisible(arena.dog, true)
        assertTrue(arena.container.getChildByNameOrNull(arena.dog.name + "_trace") != null)
        village.detach()
        village.dispose()
    }

    @Test
    fun grandpaLeavesHisOwnLifeWhileHeDrivesTheCartAndTakesItUpAfter() {
        val village = VillageLandscape()
        village.attach()
        SimulatedClock.advance(60_000L)
        val grandpa = village.arena.grandpa
        var cartEnded = false
        val onEnd: (Script) -> Unit = { if (it.javaClass.simpleName == "CartScript") cartEnded = true }
        Script.onAnyEnd.add(onEnd)
        assertTrue(village.arena.handleCommand("cart"))
        SimulatedClock.advance(1000L)
        // One second into the cart command, grandpa's own script is not running. It must run again
        // one second after CartScript ends.
        assertTrue(grandpa.script?.isRunning != true)
        // Steps the clock one second at a time until the end hook sees CartScript, with no cap on
        // the wait.
        while (!cartEnded) SimulatedClock.advance(1000L)
        Script.onAnyEnd.remove(onEnd)
        SimulatedClock.advance(1000L)
        assertTrue(grandpa.script?.isRunning == true)
        village.detach()
        village.dispose()
    }

    @Test
    fun aPairCommandTakesGrandpaOffHisWayToTheDogsStick() {
        AppConfig.isTestMode = true
        val village = VillageLandscape()
        val arena = village.arena
        village.attach()
        SimulatedClock.advance(100)
        // Grandpa's own life heads for the stick play with the dog.
        PlayDogStickScript(arena.grandpa, arena.dog).apply { prepare(); attach() }
        Script.onAnyStart.add(onStart)
        assertTrue(arena.handleCommand("photo"))
        SimulatedClock.advance(60_000L)
        // The photo command must still reach grandpa, and his photo part must start within the
        // minute.
        assertTrue(started.any { it.host === arena.grandpa && it.javaClass.simpleName == "GrandpaPhotoAction" })
        village.detach()
        village.dispose()
    }
}
