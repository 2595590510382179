/*
 * Checks grandpa's scenes in a village landscape. startedGrandpa attaches the landscape, runs the
 * clock 100 ms and returns the arena's grandpa; most tests turn on test mode first so the other
 * actors stay idle. Each test then runs or adds a scene and advances the simulated clock. It
 * watches animation starts, position, speed settings, attachments or bus states to confirm how the
 * scene played. The two fishing scenes share wakesAfterACatRequest, which retries until grandpa is
 * asleep before sending the request.
 */
package grandpa

import app.grandpa.BenchScene
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaMowScene
import app.grandpa.GrandpaWanderScript
import app.grandpa.WinterFishingScene
import cat.CatFisher
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.ScriptSpineActor
import village.VillageLandscape

class GrandpaScenesTest {
    /**
     * Each test instance gets its own landscape; attaching happens in startedGrandpa.
     */
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    private fun startedGrandpa(): GrandpaActor {
        landscape.attach()
        SimulatedClock.advance(100)
        return landscape.arena.grandpa
    }

    @Test
    fun sceneWalksToItsPlacePlaysItsAnimationsAndEnds() {
        // Test mode: the others don't start their own lives, so only the duck scene runs.
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        // Position of nav graph point 18; the quack must start within 5 units of it.
        val pond = landscape.arena.navGraph.getPoint(18).position
        var quackedAt: Float? = null
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent ->
            if (e.spine === grandpa.spine && e.name == "duck/krya_krya") quackedAt = grandpa.worldPositionXZ.distance(pond)
        }
        val duck = ScriptDuck()
        grandpa.runScript(duck)
        // 120 s of simulated time must cover the whole scene.
        SimulatedClock.advance(120_000)
        // He quacked once he had walked to the pond, then went home and the scene ended.
        assertTrue(quackedAt != null && quackedAt!! < 5f)
        // Finished but not cancelled, so the scene ended by itself.
        assertTrue(duck.isFinished && !duck.isCancelled)
    }

    @Test
    fun mushroomWalkKeepsGrandpaShortOfTheFarLevelToItsEnd() {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        // The z of the far level, which grandpa's z must never exceed.
        val far = landscape.arena.zones().far().z()
        // Five walks, each to its end: none takes grandpa beyond the far level, which would reset him.
        repeat(5) {
            val walk = app.grandpa.GrandpaMushrooms()
            grandpa.addScript(walk)
            var farthest = 0f
            var waited = 0
            // Polls every 100 ms for at most 12000 steps (1200 s) and tracks the largest z
            // reached.
            while (!walk.isFinished && waited++ < 12_000) {
                SimulatedClock.advance(100)
                farthest = maxOf(farthest, grandpa.worldZ)
            }
            assertTrue("z $farthest, far $far", walk.isFinished && farthest <= far)
        }
    }

    @Test
    fun swimSpeedsEndWithTheSwim() {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        // Base animation, run speed and speed function before swimming, compared with their values
        // when the swim signals its end.
        val own = Triple(grandpa.baseAnimation, grandpa.runSpeed, grandpa.speedFunction)
        var afterSwim: Triple<String, Float, Any?>? = null
        val swim = app.grandpa.SwimmingBehavior()
        swim.onFinishSignal.add<Any?> { afterSwim = Triple(grandpa.baseAnimation, grandpa.runSpeed, grandpa.speedFunction) }
        grandpa.addScript(swim)
        // Twenty minutes of simulated time lets the swim run to its end.
        SimulatedClock.advance(20 * 60_000L)
        assertEquals(own, afterSwim)
    }

    @Test
    fun wanderDrawsOnlyScenesAvailableNow() {
        val grandpa = startedGrandpa()
        // Winter at -5 must rule out every scene in the summer-only set.
        landscape.context.season.id = "winter"
        landscape.context.weather.temperature = -5f
        val summerOnly = setOf("ScriptKite", "ScriptDuck", "ScriptSpade", "GrandpaShamanScene", "GrandpaMowScene", "SunbatheBehavior")
        val drawn = ArrayList<String>()
        repeat(60) {
            val wander = GrandpaWanderScript()
            grandpa.runScript(wander)
            // Each fresh wander draws one scene. Its controller's current entry is named
            // "run(<scene>)", so the wrapper is stripped to leave the scene's name.
            wander.restartWander()
            wander.controller.current?.let { drawn.add(it.name.removePrefix("run(").removeSuffix(")")) }
        }
        assertTrue(drawn.isNotEmpty())
        // There must be at least one draw, and none of the summer-only names.
        assertFalse(drawn.any { it in summerOnly })
    }

    @Test
    fun onlyTheGoldFishGetsTheGlare() {
        val grandpa = startedGrandpa()
        val scene = WinterFishingScene()
        scene.host = grandpa
        val caught = HashSet<String>()
        repeat(40) {
            // Resets the glare slot each round so a glare from an earlier gold fish cannot carry
            // over.
            grandpa.spine.setAttachment("fx_0003_glare_3", "")
            val catch = scene.AnimationAction("winter_fishing/success")
            catch.script = scene
            catch.start()
            // The fish attachment set by the success animation. Over 40 rounds, at least two kinds
            // must appear, gold among them.
            val fish = grandpa.spine.attachments["fish"]!!
            caught.add(fish)
            // The glare slot shows fx_0003_glare_1 exactly when the fish is gold.
            assertEquals(fish == "gold_fish", grandpa.spine.attachments["fx_0003_glare_3"] == "fx_0003_glare_1")
        }
        assertTrue("gold_fish" in caught && caught.size > 1)
    }

    @Test
    fun rainDropsTheQueuedSnoresOnTheBench() {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        val bench = BenchScene(0)
        grandpa.runScript(bench)
        var waited = 0
        // Waits up to 1800 steps of 100 ms for the sleep animation on track 0.
        while (grandpa.trackNames[0] != "bench/bench_sleep" && waited++ < 1800) SimulatedClock.advance(100)
        val afterRain = ArrayList<String>()
        // Records starts on track 0 from here on, so only what follows the rain is compared.
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent -> if (e.spine === grandpa.spine && e.track == 0) afterRain.add(e.name) }
        bench.runner.send(EventBus.Event("rain", null))
        SimulatedClock.advance(3_000)
        // He wakes and runs at once instead of snoring on.
        assertEquals(listOf("bench/bench_sleep_finish", "run"), afterRain.take(2))
    }

    @Test
    fun mowSometimesStartsWithTheForgottenThing() {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        var forgot = false
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent -> if (e.spine === grandpa.spine && e.name == "mini_scene/forgot_something") forgot = true }
        // One mow in five opens with the intro.
        repeat(60) {
            // New mows stop once the intro has been seen; there are at most 60 tries of 5 s each.
            if (!forgot) {
                grandpa.runScript(GrandpaMowScene())
                SimulatedClock.advance(5_000)
            }
        }
        assertTrue(forgot)
    }

    /** Grandpa falls asleep fishing, a cat asks to come; he wakes again later on his own. */
    private fun wakesAfterACatRequest(newScene: () -> ScriptSpineActor, wake: String) {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        var scene: ScriptSpineActor
        var tries = 0
        // A scene in which he has not yet slept after 100 s makes way for a fresh one.
        do {
            scene = newScene().apply { flags = 1u }
            grandpa.runScript(scene)
            var waited = 0
            // Waits up to 100 s per try for the fishing_sleep state; at most six scenes are tried
            // in all.
            while (!scene.runner.isState("fishing_sleep") && waited++ < 1000) SimulatedClock.advance(100)
        } while (!scene.runner.isState("fishing_sleep") && tries++ < 5)
        var woke = false
        SpineObject.onAnimationStart.add { e: SpineAnimationEvent -> if (e.spine === grandpa.spine && e.name == wake) woke = true }
        // The request comes from a cat fisher, and the wake animation must start within the next
        // 60 s.
        scene.runner.send(EventBus.Event("interaction_request", CatFisher()))
        SimulatedClock.advance(60_000)
        assertTrue(woke)
    }

    @Test
    fun fishingGrandpaWakesAfterACatRequest() = wakesAfterACatRequest(::GrandpaFishing, "fishing_sleep_end")

    @Test
    fun winterFishingGrandpaWakesAfterACatRequest() = wakesAfterACatRequest(::WinterFishingScene, "winter_fishing/sleep/finish")

    @Test
    fun aFishingSceneCutShortEndsItsStateOnTheBus() {
        config.AppConfig.isTestMode = true
        val grandpa = startedGrandpa()
        for (scene in listOf(GrandpaFishing(), WinterFishingScene())) {
            scene.flags = 1u
            grandpa.runScript(scene)
            SimulatedClock.advance(30_000)
            // After 30 s the scene has put its fishing state on the bus.
            assertTrue(scene.runner.isState("fishing"))
            // Running another script cuts the fishing scene short.
            grandpa.runScript(ScriptDuck())
            SimulatedClock.advance(1_000)
            // The cats no longer sit by a fisher who has gone.
            assertFalse(scene.runner.isState("fishing"))
        }
    }
}
