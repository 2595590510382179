/*
 * For each typed command, attaches a village in test mode for the command's season and sends the
 * command through the arena. It then steps the clock one second at a time until the named scene
 * class has ended or ten minutes have passed. Finally it checks that the scene started and ended
 * and that the named actor played an animation. Script starts and ends are logged by simple class
 * name and animations by the name of the spine's parent, through global hooks that tearDown
 * removes before detaching and disposing the village.
 */
package village

import config.AppConfig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.Parameterized
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scripting.Script

/**
 * Each typed command through the arena on the stand-in engine: the scene it names starts and
 * ends, and animations play on the actor it names meanwhile. Actors don't start on their own in
 * test mode, so only the command's scene runs.
 */
@RunWith(Parameterized::class)
class VillageCommandsTest(private val command: String, private val actor: String, private val scene: String, private val season: String) {
    /**
     * Each row holds a command, an actor name, a scene class and an optional season. Rows without
     * a fourth word run in summer, so every row becomes four strings in constructor order.
     */
    companion object {
        @JvmStatic
        @Parameterized.Parameters(name = "{0}")
        fun commands(): List<Array<String>> = listOf(
            "2 grandpa GrandpaDebugScript", "artist grandpa GrandpaArtistScript", "axe grandpa WoodcutterScene",
            "balalayka grandpa BenchScene", "bench grandpa BenchScene", "bone dog ChestDigDog",
            "book grandpa BenchScene", "bucket grandpa GrandpaWellScript", "butterfly butterfly FlyScript",
            "cart horse CartScript", "cat cat CatIdle", "cat_fight cat CatScript",
            "cat_roof cat ActionScript", "clew grandma KnitGrandmaScene", "cow cow CowScript",
            "cup grandpa CoffeeScene", "dog dog LookAroundScript", "dog_play dog GoBehavior",
            "dragonfly dragonfly DragonflyScript", "duck grandpa ScriptDuck", "firefly firefly FlyScript",
            "fish grandpa GrandpaFishing", "fish grandpa WinterFishingScene winter",
            "grandma grandma HomeEntry", "grandma_cat_play grandma GrandmaCatPlayState", "guitar grandpa BenchScene",
            "horse horse HorsePose", "kite grandpa ScriptKite", "mona grandpa GrandpaArtistScript",
            "milk grandma GrandmaMilkBowlServeScript", "mushroom grandpa GrandpaMushrooms",
            "patty_cake grandpa GrandpaPattyCakeState", "photo grandpa GrandpaPhotoAction",
            "pig_chase grandpa PigPursuitScene", "pullups grandpa PullUpsScene", "scythe grandpa GrandpaMowScene",
            "ski grandpa ScriptSki winter", "skating grandpa GrandpaIceSkatingScene winter",
            "sleigh grandpa PigSleddingScene winter", "sausage dog SausageDogScript",
            "snowball grandpa GrandpaSnowballAction winter", "snowman grandpa ScriptSnowman winter",
            "spade grandpa ScriptSpade", "stork stork StorkArrivalScript", "stork_baby stork StorkBabyScript",
            "sugar dog SugarDogScript", "sunbathe grandpa SunbatheBehavior", "swim grandpa SwimmingBehavior",
            "swings grandpa SwingWaitState", "test_cat cat CatTestbedScript", "test_cow cow CowScript",
            "test_dog dog DogTestbedScript", "test_horse horse CharacterScene", "tamburin grandpa GrandpaShamanScene",
            "test_grandma grandma HomeEntry", "test_grandpa grandpa MoveBehavior",
            "thinking grandpa ScriptThinking", "tractor tractor TractorScript", "tree grandpa ScriptTree",
            "turns grandpa WalkAnimation", "workout grandpa ScriptWorkout", "yoga grandpa ScriptWorkout",
        ).map { row -> row.split(" ").let { arrayOf(it[0], it[1], it[2], it.getOrElse(3) { "summer" }) } }
    }

    private val started = mutableListOf<String>()
    private val ended = mutableListOf<String>()
    private val animated = mutableSetOf<String>()
    private val onStart: (Script) -> Unit = { started += it.javaClass.simpleName }
    private val onEnd: (Script) -> Unit = { ended += it.javaClass.simpleName }
    /**
     * Spines without a parent are logged as a dash, so they can't match an actor name.
     */
    private val onAnimation: (SpineAnimationEvent) -> Unit = { animated += it.spine.parent?.name ?: "-" }
    /**
     * JUnit's Parameterized runner builds a new instance for each row, so each command gets its
     * own village.
     */
    private val village = VillageLandscape()

    @After
    fun tearDown() {
        Script.onAnyStart.remove(onStart)
        Script.onAnyEnd.remove(onEnd)
        SpineObject.onAnimationStart.remove(onAnimation)
        AppConfig.isTestMode = false
        village.detach()
        village.dispose()
    }

    @Test
    fun playsItsSceneToTheEnd() {
        AppConfig.isTestMode = true
        // Winter rows set their season here, before the village is attached.
        village.context.season.id = season
        village.attach()
        SimulatedClock.advance(1000)
        // The hooks go on after the first second, so the logs hold only what follows the command.
        Script.onAnyStart.add(onStart)
        Script.onAnyEnd.add(onEnd)
        SpineObject.onAnimationStart.add(onAnimation)
        assertTrue(village.arena.handleCommand(command))
        var waited = 0L
        // 600,000 ms is the ten-minute cap named in the failure message, and the loop stops early
        // once the scene appears in ended.
        while (scene !in ended && waited < 600_000L) {
            SimulatedClock.advance(1000)
            waited += 1000
        }
        assertTrue("$scene started: $started", scene in started)
        assertTrue("$scene ended within 10 minutes: $ended", scene in ended)
        assertTrue("$actor animated: $animated", actor in animated)
    }
}
