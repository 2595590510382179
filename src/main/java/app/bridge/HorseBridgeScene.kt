/*
 * Builds a scenic landscape with a bridge, a horse and many decorative layers, and keeps its wind
 * and sound in step with the play state. doInit creates a LandscapeView, gives it a horizon
 * polyline, and fills a single SceneStage with items. Each item is placed at a z value of 400 or
 * 600. The wind model and sound controller take their initial play state from isPlay. After that,
 * doPlayChange updates both, and doDispose tears both down. Both lateinit fields are assigned only
 * in doInit, so reading them before it runs throws.
 */
package app.bridge

import wind.WindModel
import props.Fireflies
import app.house.Lantern
import props.Reeds
import props.SoundController
import app.house.House
import sky.Clouds
import trees.PineTree
import geom.Vector2
import landscape.DisplayObject
import app.landscape.LandscapeView
import scene.PlayableScene
import scene.Polyline
import layers.BirdFlock
import layers.GroundLayer
import layers.ImageLayer
import layers.SceneStage
import layers.SnowmanLayer
import boat.Boat
import balloons.BalloonLayer
import particles.WindParticles
import horse.HorseFrame
import horse.HorseLayer

public class HorseBridgeScene: PlayableScene() {

    /**
     * Readable from outside but assigned only here. doPlayChange and doDispose depend on it, so
     * doInit must have run first.
     */
    public lateinit var windModel: WindModel
        private set

    public lateinit var pine: PineTree
    private lateinit var soundController: SoundController

    override fun doInit() {
        val landscape = LandscapeView(this)
        // Set before the horizon polyline and the layers are added, which all go through this
        // view.
        landscape.setHorizonY(200f)
        landscape.baseScale = 1f
        addToScene(landscape)

        // Horizon polyline.
        val horizonPoints: Array<Vector2> = arrayOf(
            Vector2(0f, 745f),
            Vector2(105f, 745f),
            Vector2(230f, 680f),
            Vector2(320f, 680f),
            Vector2(480f, 760f),
            Vector2(630f, 730f),
            Vector2(710f, 740f),
            Vector2(770f, 690f),
            Vector2(960f, 726f),
        )
        landscape.setHorizon(Polyline(horizonPoints))

        val layer = SceneStage()
        layer.setup(this, 2)
        // Every item below is added to this one stage, which is the only child of the landscape's
        // layer container.
        landscape.layerContainer.add(layer)

        windModel = WindModel()
        windModel.attach(context)
        // Only the starting value; later changes reach the wind model through doPlayChange.
        windModel.isPlaying = isPlay

        val house = House().also { it.z=400f }
        val lantern = Lantern("lantern2_mc")
        // The lantern is a child of the house, so it is added to the stage along with the house.
        house.add(lantern)

        val clouds = Clouds()
        layer.add(clouds)

        layer.add(
            house,
        )

        layer.add(ImageLayer("gate_mc", 800f))


        pine = PineTree()
        pine.z = 400f
        layer.add(pine)

        // The far forests, field and center ground share z 600 and tiling; the nearer props below
        // mostly use z 400.
        layer.add(ImageLayer("farForest_mc", 800f).also { it.z = 600f }.also() {it.tiled=true})
        layer.add(ImageLayer("farLeftForest_mc", 800f).also { it.z = 600f }.also() { it.tiled=true })
        layer.add(ImageLayer("farField_mc", 800f).also { it.z = 600f }.also() { it.tiled=true })
        layer.add(ImageLayer("farRightForest_mc", 800f).also { it.z = 600f }.also() { it.tiled=true })
        layer.add(ImageLayer("centerGround_mc", 600f).also { it.z = 600f }.also() { it.tiled=true })
        layer.add(ImageLayer("smallTrees_mc", 600f).also { it.z = 400f })

        layer.add(ImageLayer("pagoda_mc", 600f).also { it.z = 400f })
        layer.add(ImageLayer("bridgeReflection_mc", 400f).also { it.z = 400f })

        layer.add(ImageLayer("leftWaterStones_mc", 400f).also { it.z = 400f })
        layer.add(ImageLayer("rightWaterStones_mc", 400f).also { it.z = 400f })
        layer.add(ImageLayer("piles_mc", 400f).also { it.z = 400f })
        layer.add(ImageLayer("bridge_mc", 400f).also { it.z = 400f })

        val reeds = Reeds()
        reeds.z = 400f
        layer.add(reeds)

        layer.add(GroundLayer("rightGround_mc", 400f, 600f).also { it.z = 400f }.also { it.tiled = true })

        val birds = BirdFlock(300f, "birds_mc", "bridge_mc")
        birds.z = 600f
        layer.add(birds)
        // Spread is set after the flock is on the stage.
        birds.setSpread(150f)

        val boat = Boat().also {
            it.start = Vector2(400f, 700f)
            it.end = Vector2(1000f, 2500f)
        }
        layer.add(boat)

        val balloons = BalloonLayer("balloons", "farForest_mc")
        // Scaled by the landscape's sceneScale, e.g. 825 at scale 1 or 412.5 at scale 0.5. The
        // horse frame's y of 825 and the snowman's y of 826 are not scaled.
        balloons.baseY = 825 * landscape.sceneScale
        layer.add(balloons)

        val snowman = SnowmanLayer("snowman")
        snowman.x = 940f
        snowman.y = 826f
        snowman.scale = 0.9f
        snowman.z = 600f
        layer.add(snowman)

        addHorseLayer(layer)

        layer.add(
            WindParticles(260f).also() {
                it.spawnMin = 920f
                it.spawnMax = 930f
                it.density = 0.1f
                it.speed = 1f
            },
        )

        // Fireflies are added only when effects are enabled, so the stage may lack them.
        if (context.effects.isEnabled())
            layer.add(Fireflies())

        // Sound
        this.soundController = SoundController(context, windModel)
        soundController.isPlaying = isPlay
        soundController.start()
    }

    override fun doDispose() {
        // The wind model is disposed and the sound stopped before the base class disposes the
        // rest.
        windModel.dispose()
        this.soundController.stop()
        super.doDispose()
    }

    override fun doPlayChange(playing: Boolean) {
        windModel.isPlaying = playing
        this.soundController.isPlaying = playing
    }

    /**
     * Builds a horse layer with exactly one visible, unflipped frame at time 0, positioned at
     * (500, 825), then adds it to the given parent.
     */
    private fun addHorseLayer(parent: DisplayObject) {
        val horse = HorseLayer("horse_mc", "bridge_mc")
        val frames: ArrayList<HorseFrame> = ArrayList()
        val frame = HorseFrame()
        frame.visible = true
        frame.flipped = false
        frame.time = 0f
        frame.x = 500f
        frame.y = 825f
        frames.add(frame)
        horse.frames = frames
        horse.width = 600f
        horse.z = 600f
        horse.scale = 1.2f
        parent.add(horse)
    }

    companion object {
    }

}
