/*
 * Checks the dog actor in a village landscape attached in test mode. Each test gets a fresh dog
 * from loadedDog, which adds it to the stage and runs the clock so its load can finish. The dog is
 * then driven by a script. The tests cover the dog's free life, its acceptance of activities,
 * digging at a remembered spot, and leaving a zone while carrying an item.
 */
package app.village

import app.grandpa.GrandpaActor
import app.scene.walk.WalkMap
import config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scene.SugarScene
import village.VillageLandscape
import yo.nativeland.village.ActivityResult
import kotlin.math.abs

class DogActorTest {
    private val landscape = VillageLandscape().apply {
        dirUrl = "assets://village"
        // In test mode the arena makes its actors without starting them.
        AppConfig.isTestMode = true
        attach()
        SimulatedClock.advance(100)
    }

    private fun loadedDog(): DogActor {
        val dog = DogActor(landscape.view)
        landscape.view.stage.addChild(dog)
        dog.loadAsync()
        // The load is asynchronous, so running the clock 48 ms lets it complete before the dog is
        // used.
        SimulatedClock.advance(48)
        return dog
    }

    @Test
    fun startedDogLivesOnItsOwn() {
        val dog = loadedDog()
        val played = HashSet<String>()
        // The start signal is shared by all spine objects, so only this dog's spine is recorded.
        SpineObject.onAnimationStart.add<SpineAnimationEvent> { if (it.spine === dog.spine) played.add(it.name) }
        dog.start()
        SimulatedClock.advance(180_000)
        // Three minutes on, the dog still runs its own script and has done several things.
        assertTrue(dog.script is DogPlayScript && dog.script!!.isRunning)
        // Passes with at least four distinct animation names; the failure message shows the set.
        assertTrue(played.toString(), played.size >= 4)
    }

    @Test
    fun sausageAndSugarScenesAreEachAccepted() {
        val grandpa = GrandpaActor(landscape.view)
        landscape.arena.grandpa = grandpa
        for (id in listOf("dog_eats_sausage", "dog_eats_sugar")) {
            val dog = loadedDog()
            dog.levelId = WalkMap.Zone.ROAD
            val script = DogPlayScript()
            dog.runScript(script)
            // Each round puts grandpa in a sugar scene with this dog before the activity is
            // offered. The script must accept the activity and record it as the dog's going
            // activity.
            grandpa.scene = SugarScene(grandpa, dog)
            assertEquals(ActivityResult.ACCEPT, script.onActivity(id))
            assertEquals(id, dog.goingActivity)
        }
        // An activity the dog script does not take, such as grandpa_coffee, is passed on.
        assertEquals(ActivityResult.PASS, DogPlayScript().also { loadedDog().runScript(it) }.onActivity("grandpa_coffee"))
    }

    @Test
    fun digWalksToTheRememberedSpot() {
        val dog = loadedDog()
        dog.levelId = WalkMap.Zone.ROAD
        dog.worldX = 100f
        // Bone spot at x 600 on the road, while the dog starts at x 100 in the same zone.
        val dig = ChestDigDog(DogActor.BoneLocation(600f, WalkMap.Zone.ROAD))
        dig.setDugItem("helmet")
        dog.runScript(dig)
        SimulatedClock.advance(20_000)
        // The dog digs 40 units before the spot, facing it.
        assertEquals(40f, abs(600f - dog.worldX), 1f)
        // After 20 s the dig is either over or still playing the helmet animation chosen by
        // setDugItem.
        assertTrue(dig.isFinished || dog.trackNames[0] == "scene/digs/makedonian_helm")
    }

    @Test
    fun aDogLeavingWithItsBoneOrSausageComesBackElsewhereFacingAsBefore() {
        for (item in listOf(DogActor.MouthItem.BONE, DogActor.MouthItem.SAUSAGE)) {
            val dog = loadedDog()
            val script = DogPlayScript()
            dog.runScript(script)
            dog.setMouthItem(item)
            // Leaving is tried 100 times per item, each time from the road facing direction 2.
            // Every try must land in another zone and keep the direction.
            repeat(100) {
                dog.levelId = WalkMap.Zone.ROAD
                dog.direction = 2
                script.onLeave()
                assertTrue("$item: ${dog.levelId}", dog.levelId != WalkMap.Zone.ROAD)
                assertEquals("$item", 2, dog.direction)
            }
        }
    }
}
