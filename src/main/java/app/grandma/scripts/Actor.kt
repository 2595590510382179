package app.grandma.scripts

import app.cats.KnittingActivity
import app.grandpa.KnitGrandmaScene
import app.landscape.LandscapeView
import character.BaseActor
import config.PersonScales
import events.EventBus
import geom.Vector2
import village.Human
import village.ScriptSpineActor
import kotlin.random.Random

/**
 * Grandma. Once started she lives on her own: she comes out of the house to the bench, knits or has
 * her coffee there and goes back in; whenever she has been idle in the house for a while, she comes
 * out again. The arena's commands make her play a given scene instead.
 */
class Actor(landscapeView: LandscapeView) : BaseActor(landscapeView) {
    /** The knitting pair scene of her current bench scene, which the cat joins. */
    var knitInteraction: KnittingActivity? = null
        private set

    init {
        name = "grandma"
        skeletonName = "grandma"
        atlasName = "grandma"
        attachmentNames = arrayOf("grandma.skel")
        initialAnimation = "walk/0"
        scale = PersonScales.scales.getValue(Human.GRANDMA).toFloat()
    }

    override fun start() {
        loadAsync {
            runDefaultScript()
            refreshTimer()
        }
    }

    override fun onIdleTimeout(seconds: Float) {
        runDefaultScript()
        refreshTimer()
    }

    /** Her own routine: the bench or her coffee, half and half. */
    fun runDefaultScript() {
        runScript(if (Random.nextBoolean()) GrandmaBenchScript(0) else GrandmaCoffeeScript())
    }

    /**
     * Sits down on the bench ([flags] as the bench script takes them) to be painted; [onSeated] runs
     * once her bench script announces "grandma_bench", that is once it hears the artist's request.
     */
    fun poseForPortrait(flags: UInt, onSeated: () -> Unit) {
        loadAsync {
            // Her current script ends first: a way in that it cuts short takes her off the scene.
            this.script?.cancel()
            spawn()
            val script = GrandmaBenchScript(1)
            script.flags = flags
            runScript(script)
            val bus = ScriptSpineActor.busOf(landscape)
            bus.subscribe("grandma_bench", object : EventBus.EventListener {
                override fun onEvent(e: Any?) {
                    bus.unsubscribe(this)
                    onSeated()
                }
            })
        }
    }

    /** Sets out the milk bowl, or takes it in when it stands out. */
    fun milk() {
        loadAsync {
            runScript(GrandmaMilkBowlServeScript(if (arena.bowlController.isShown) "take_in" else "take_out"))
        }
    }

    /** Knits on the bench, where the cat may play with the clew. */
    fun runBenchScene(flags: UInt) {
        val scene = KnitGrandmaScene()
        scene.flags = flags
        runScript(scene)
    }

    override fun runTest() {
        runScript(GrandmaTestbedScript())
    }

    /** Takes part in [interaction]: its activity becomes hers. */
    fun setKnitInteraction(interaction: KnittingActivity) {
        knitInteraction = interaction
        setActivity(interaction.activityId)
    }

    // The same as placeProp and removeProp.
    fun setTrackObject(track: Int, layer: Int, name: String, attachment: String?, mass: Float, scale: Float, offset: Vector2, shift: Vector2, angBias: Float, mixDuration: Float) = placeProp(track, layer, name, attachment, mass, scale, offset, shift, angBias, mixDuration)
    fun removeTrackObject(name: String) = removeProp(name)

    /** She is free for others: in sight and in no pair scene. */
    fun isAvailable(): Boolean = isVisible && scene == null

    /** Puts her on the scene: shown and able to move. */
    fun spawn() {
        activate()
    }
}
