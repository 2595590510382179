package village

import app.actor.SpineActor
import config.AppConfig
import movement.MoveBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scripting.Script
import kotlin.math.abs

/** The arena resets grandma or the dog before a scene; the scene brings the actor on stage again. */
class RoleSpawnTest {
    private val listeners = ArrayList<() -> Unit>()

    @After
    fun tearDown() {
        listeners.forEach { it() }
        AppConfig.isTestMode = false
    }

    private fun village(command: String): VillageLandscape {
        AppConfig.isTestMode = true
        val village = VillageLandscape()
        village.attach()
        SimulatedClock.advance(1000)
        assertTrue(village.arena.handleCommand(command))
        return village
    }

    @Test
    fun grandmaComesOnStageWhetherSheWalksToHerPlaceOrIsPutThere() {
        // patty_cake walks her to her place; photo (flag 1) and grandma_cat_play put her there.
        for (command in listOf("patty_cake", "photo", "grandma_cat_play")) {
            val village = village(command)
            var seen = false
            repeat(60) {
                SimulatedClock.advance(500)
                if (village.arena.grandma.isVisible) seen = true
            }
            assertTrue(command, seen)
            village.detach()
            village.dispose()
        }
    }

    @Test
    fun theResetDogAndGrandpaWalkOnlyOnceOnStage() {
        // pig_chase stands for grandpa's own life picking the chase while he is off the scene.
        for (command in listOf("bone", "dog_play", "sausage", "sugar", "pig_chase")) {
            val walks = ArrayList<Boolean>()
            var walker: SpineActor? = null
            val onStart: (Script) -> Unit = { if (it is MoveBehavior && it.host === walker) walks += walker!!.isHidden }
            Script.onAnyStart.add(onStart)
            listeners += { Script.onAnyStart.remove(onStart) }
            val village = if (command != "pig_chase") village(command) else village("1").also {
                it.arena.grandpa.resetActor()
                it.arena.grandpa.loadAsync { _ -> it.arena.grandpa.runScript(app.grandpa.PigPursuitScene()) }
            }
            walker = if (command == "pig_chase") village.arena.grandpa else village.arena.dog
            SimulatedClock.advance(120_000)
            // isHidden is the actor's spawned state (activate sets it).
            assertTrue("$command: $walks", walks.isNotEmpty() && walks.all { it })
            village.detach()
            village.dispose()
        }
    }

    @Test
    fun dogPlayPutsTheDogOnStageBesideGrandpaAsTheSceneStarts() {
        val village = village("dog_play")
        val dog = village.arena.dog
        var placed: Pair<Boolean, Float>? = null
        val onAnimation: (SpineAnimationEvent) -> Unit = {
            if (placed == null && it.spine === dog.spine && it.name.startsWith("grandpa/stick_play/"))
                placed = (dog.isHidden && dog.isVisible) to abs(dog.worldX - village.arena.grandpa.worldX)
        }
        SpineObject.onAnimationStart.add(onAnimation)
        listeners += { SpineObject.onAnimationStart.remove(onAnimation) }
        SimulatedClock.advance(60_000)
        assertEquals(true, placed?.first)
        // The approach spot: the stick's reach from grandpa's place.
        assertEquals(120f, placed!!.second, 1f)
    }

    @Test
    fun bothLeaveTheSnowballGameWhetherGrandpaHurriesOffOrNot() {
        // Played until grandpa has once hurried off and once not (each about one play in two).
        val kinds = HashSet<Boolean>()
        var plays = 0
        while (kinds.size < 2 && plays++ < 20) {
            val village = village("snowball")
            val grandpa = village.arena.grandpa
            var hurried = false
            var inWhenDone: Boolean? = null
            val onAnimation: (SpineAnimationEvent) -> Unit = { if (it.spine === grandpa.spine && it.name == "reaction/nevermind") hurried = true }
            val onEnd: (Script) -> Unit = { if (it.host === grandpa && it.javaClass.simpleName == "GrandpaSnowballAction") inWhenDone = grandpa.isActivity("snowball") }
            SpineObject.onAnimationStart.add(onAnimation)
            Script.onAnyEnd.add(onEnd)
            listeners += { SpineObject.onAnimationStart.remove(onAnimation); Script.onAnyEnd.remove(onEnd) }
            SimulatedClock.advance(120_000)
            kinds += hurried
            // Grandpa's part ends with him out of the game, and grandma is out of it too, whether
            // her run-off ended or he cut it short.
            assertEquals("hurried: $hurried", false, inWhenDone)
            assertFalse("hurried: $hurried", village.arena.grandma.isActivity("snowball"))
            village.detach()
            village.dispose()
        }
        assertEquals(2, kinds.size)
    }
}
