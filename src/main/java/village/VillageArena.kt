/*
 * Builds the village scene inside one landscape layer: it loads the prop spines, creates the
 * animals and grandparents, and runs them through the landscape's lifecycle. createLoadTask
 * fetches the door, well, stump, tree and tree-addition spines, plus the snowman when one is
 * recent or in demo or test mode. doAfterAttach uses them to build the door and bench controllers,
 * create and start the actors, place the props and subscribe to context, wind, weather and bus
 * events. doDetach undoes those steps, and onDispose frees the spines and the spine manager that
 * onInit made for this landscape. Between those calls, wind sets the tree's sway and storm
 * animation, rain puts an event on the bus, and handleCommand maps text commands to scenes played
 * by pairs of actors.
 */
package village

import app.actor.SpineActor
import animal.ActionScript
import animal.script.CatPose
import config.AppConfig
import util.ItemUtil
import time.Clock
import app.grandma.BowlController
import app.entries.EntryInfo
import app.load.LoadStateHolder
import app.scene.walk.ContextBinder
import scripting.Script
import sound.SoundManager
import events.EventBus
import cat.Cat
import cat.CatActions
import cat.CatScript
import chicken.ChickenFlock
import controller.BenchController
import controller.DoorController
import cow.Cow
import app.village.ChestDigDog
import app.village.DogActor
import app.village.DogPlayScript
import dragonfly.DragonflyController
import dragonfly.DragonflyScript
import app.grandma.scripts.Actor as Grandma
import app.grandpa.BenchScene
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaArtistScript
import grandpa.GrandpaDebugScript
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkatingScene
import app.grandpa.GrandpaMushrooms
import app.grandpa.PigPursuitScene
import app.grandpa.GrandpaMowScene
import app.grandpa.GrandpaWellScript
import app.grandpa.WoodcutterScene
import app.grandpa.CoffeeScene
import grandpa.ScriptDuck
import grandpa.ScriptKite
import app.grandpa.PullUpsScene
import grandpa.ScriptSki
import app.grandpa.PigSleddingScene
import grandpa.ScriptSnowman
import grandpa.ScriptSpade
import app.grandpa.SunbatheBehavior
import app.grandpa.GrandpaShamanScene
import grandpa.ScriptThinking
import grandpa.ScriptTree
import app.grandpa.WalkAroundHouseScene
import grandpa.ScriptWorkout
import app.grandpa.SwimmingBehavior
import app.grandpa.WinterFishingScene
import hash.NameHash
import app.horse.Horse
import insect.FireflyActor.FireflyType
import insect.FireflyController
import insect.FlyScript
import math.MathUtil
import math.Vector4
import navigation.NavGraph
import pig.Pig
import util.RandomUtil
import render.FrameTicker
import render.FrameTickers
import role.RoleScript
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.log
import rs.core.task.Task
import rs.core.task.TaskList
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorLayer
import rs.lib.mp.gl.actor.ActorSorter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineObject
import app.cats.PlayDogStickScript
import app.cats.CatPlayScene as GrandmaCatPlayScene
import app.cats.GrandpaFeedActivity
import app.cats.PattyCakeScene
import app.cats.GrandpaPhotoScript as PhotoScene
import app.cats.DogEatsSausage
import app.cats.SnowballActivity as SnowballScene
import scene.SugarScene
import app.cats.GrandpaSwingScene as SwingsScene
import spine.Spine
import stork.ChickScript
import stork.StorkArrivalScript
import stork.StorkBabyScript
import stork.StorkController
import time.TimeUtil
import tractor.Tractor
import tractor.TractorScript
import app.scene.walk.WalkMap
import walk.Walker
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

class VillageArena : landscape.DisplayObject() {
    /**
     * Set to the clock time on each disappear. doAppear clears it back to 0 once more than
     * appearResetDelay has passed since then.
     */
    private var lastDetachTime: Long = 0
    /**
     * Holds 0 until onInit creates the manager. onDispose sets it back to 0 before destroying that
     * manager.
     */
    var spineManagerId: Long = 0
        private set
    lateinit var grandpa: GrandpaActor
    lateinit var grandma: Grandma
    lateinit var dog: DogActor
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    lateinit var well: SpineActor
    lateinit var tree: SpineActor
    private lateinit var tractor: Tractor
    lateinit var cat2: Cat
    var hayStack: SpineActor? = null
    var decorB: SpineActor? = null
    var sideDecor: SpineActor? = null
    var decorA: SpineActor? = null
    var barrel: SpineActor? = null
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    var snowmanSpine: SpineObject? = null
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    private val roads = VillageRoads(this)
    /**
     * Walker reads navGraph, which returns roads.graph, so roads has to be declared above this
     * line for the graph to exist when the Walker is built.
     */
    val walker = Walker(navGraph)
    val spines = VillageSpines(this)
    /**
     * Looked up through ScriptSpineActor.busOf on every read; this class keeps no reference to the
     * bus.
     */
    val eventBus: EventBus get() = ScriptSpineActor.busOf(landscape)
    val decor = VillageDecor(this)
    val storkController = StorkController()
    private val dragonflyController = DragonflyController()
    private val fireflyController = FireflyController()
    /**
     * Built from the renderer on first use. onInit enables it according to isPlaying, and
     * onDispose disposes it.
     */
    val ticker: FrameTicker by lazy { FrameTickers.create(renderer) }
    val priorityIds = listOf(24, 5, 0, 23, 1, 21, 22)
    val fallbackIds = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Name of the storm animation now set on the tree addition, or empty if there is none.
     * onWindChange compares against it so that the track restarts only when the storm level
     * changes.
     */
    private var stormAnimationName = ""
    val scenes = VillageScenes(this)
    /** The levels of the village by zone; the roads fill it. */
    val contextBinder = ContextBinder()
    /** The nav slots of the loaded village; the roads fill it. */
    val loadStateHolder = LoadStateHolder()
    /** Loads the village's sounds. */
    val audio = SoundManager()
    /** The milk bowl as the cats see it. */
    val milkState = MilkState()
    /** Grandma's milk bowl at the house door. */
    val bowlController = BowlController(milkState)
    /** What the cats remember: when they last drank milk, stole a fish and yawned in profile. */
    val catState = CatState()
    /** The actor that takes the cat onto its lap: grandma. */
    val hostActor: Grandma
        get() = grandma
    /** The village's entries; grandpa's routine follows their dominant kind. */
    val entries = Entries()
    /** The actor behind the current interaction_request on the bus, or null. */
    var visitor: SpineActor? = null
        private set
    /**
     * Each interaction_request replaces visitor with the host of the event's source script. A
     * source that is not a Script, or a host that is not a SpineActor, sets visitor to null.
     */
    private val visitorListener = EventBus.EventListener { e ->
        visitor = ((e as EventBus.Event).source as? Script)?.host as? SpineActor
    }

    /** The colour of the glare on grandpa's glasses: bright by day, faint in the dark. */
    val glareColor: Vector4
        get() = if (view.context.light.isDark()) Vector4(1.0f, 1.0f, 1.0f, 0.2f) else Vector4(1.0f, 1.0f, 1.0f, 1.0f)

    /** Brings the visitor back into view. */
    fun showVisitor() {
        visitor?.isVisible = true
    }

    /** In winter the visitor is shown as well; at other seasons nobody comes. */
    fun showWinterVisitor() {
        if (view.context.season.id == "winter") showVisitor()
    }

    /**
     * Rebuilt whenever roads.update() runs, which happens in onKnownDelta and at the start of each
     * attach.
     */
    val navGraph: NavGraph
        get() = roads.graph

    /**
     * This property and village both cast the landscape, so reading either one throws if the arena
     * sits in a landscape of any other type.
     */
    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    val village: VillageLandscape
        get() = landscape as VillageLandscape

    override fun createRoot(): DisplayObject {
        val root: DisplayObject = ActorLayer()
        root.name = "arena"
        return root
    }

    /**
     * Each loader callback stores its spine. For the five required props, checkNotNull throws if
     * the loader returns null, while the snowman may stay null. The list is started here and
     * returned so the caller can wait for it.
     */
    override fun createLoadTask(): Task {
        val tasks = TaskList()
        tasks.add(spines.loadDoor { doorSpine = checkNotNull(it) })
        tasks.add(spines.loadWell { wellSpine = checkNotNull(it) })
        tasks.add(spines.loadStump { stumpSpine = checkNotNull(it) })
        tasks.add(spines.loadTree { treeSpine = checkNotNull(it) })
        tasks.add(spines.loadTreeAddition { treeAddSpine = checkNotNull(it) })
        // doAfterAttach places the snowman under a different test: a recent build or forceSnowman.
        if (isSnowmanRecent() || AppConfig.isDemoMode || AppConfig.isTestMode) {
            tasks.add(spines.loadSnowman { snowmanSpine = it })
        }
        tasks.start()
        return tasks
    }

    override fun onKnownDelta(delta: LandscapeInfoDelta) {
        // Any change to the landscape info rebuilds the road graph, so navGraph and walker follow
        // the new layout.
        roads.update()
    }

    override fun onInit() {
        name = "arena"
        ticker.setEnabled(isPlaying)
        // Created per landscape id; destroyed again at the end of onDispose.
        spineManagerId = Spine.runtime.managers.createSpineManager(info.id)
        // onDispose removes the handler through an equal bound reference to the same function on
        // this instance; bound references with the same receiver and function compare equal.
        AppConfig.actorsPaused.add(::onActorsPausedChange)
        setActive(true)
        // The three controllers are added once here, at init, rather than on each attach.
        add(storkController)
        add(dragonflyController)
        add(fireflyController)
    }

    override fun onShowChanged(show: Boolean) {
        ticker.setEnabled(!show)
    }

    override fun doAfterAttach() {
        log("[${info.id}] === VillageArena.doAfterAttach()")
        // Sorting runs before the actors are created, so at this point it orders only the children
        // already in the container.
        ActorSorter.sort(container)
        roads.update()
        walker.attach(landscape.view)
        // Cleared so that the onWindChange call below starts the storm animation again instead of
        // matching a name left over from the previous attach.
        stormAnimationName = ""
        landscape.context.onChange.add(::onContextChange)
        landscape.view.wind.onChange.add(::onWindChange)
        landscape.view.context.weather.onChange.add(::onWeatherChange)
        // doDetach clears the bus and resets visitor, which ends this subscription's effect.
        eventBus.subscribe("interaction_request", visitorListener)
        // doorSpine must already be set by the load task; checkNotNull throws if attach runs
        // before that loader has delivered.
        doorController = DoorController(checkNotNull(doorSpine), view)
        benchController = BenchController(view)
        // createActors must come first, because startActors calls start on the lateinit fields
        // that it fills.
        createActors()
        startActors()
        well = spines.createWell(checkNotNull(wellSpine))
        spines.createStump(checkNotNull(stumpSpine))
        tree = spines.createTree(checkNotNull(treeSpine))
        spines.createTreeAddition(checkNotNull(treeAddSpine))
        if (isSnowmanRecent() || forceSnowman) {
            spines.createSnowman(snowmanSpine)
        }
        // Applies the current wind at once, without waiting for the first wind change event.
        onWindChange(null)
        if (AppConfig.debug) {
            attachDebug()
        }
        log("[${info.id}] === ~VillageArena.doAfterAttach()")
    }

    override fun doDetach() {
        log("[${info.id}] === VillageArena.doDetach()")
        // Teardown runs roughly in reverse of attach: controllers and decor first, then the props,
        // then the actors, then the listeners.
        doorController.detach()
        decor.detach()
        // Each spine is taken out of its holder actor before disposeChildren runs. The arena
        // disposes these SpineObjects itself, in onDispose.
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        // The optional decor actors are disposed and set to null, so the next attach starts
        // without them.
        hayStack?.dispose()
        hayStack = null
        decorB?.dispose()
        decorB = null
        decorA?.dispose()
        decorA = null
        barrel?.dispose()
        barrel = null
        val snowmanContainer = container.getChildByNameOrNullRecursive("snowman_spn")
        // If the snowman was never loaded and no snowman_spn exists, both sides are null and
        // detachSpine gets a null child, which it ignores.
        if (snowmanSpine?.parent == snowmanContainer) {
            detachSpine(snowmanContainer, snowmanSpine)
        }
        container.disposeChildren()
        // disposeActors checks isDisposed on each actor, so an actor already disposed along with
        // the container's children is not disposed a second time.
        disposeActors()
        // The listeners are removed with bound references equal to those added in doAfterAttach.
        landscape.context.onChange.remove(::onContextChange)
        landscape.view.wind.onChange.remove(::onWindChange)
        landscape.view.context.weather.onChange.remove(::onWeatherChange)
        eventBus.detach()
        eventBus.clear()
        visitor = null
        log("[${info.id}] === ~VillageArena.doDetach()")
    }

    override fun doAppear() {
        log("VillageArena.doAppear()")
        // Outside debug the delay is 300000 ms. An appear 400000 ms after the disappear resets
        // lastDetachTime to 0; an appear 100000 ms after it leaves the value in place. An unset
        // time is skipped.
        if (!TimeUtil.isUnset(lastDetachTime) && Clock.now() - lastDetachTime > appearResetDelay) {
            lastDetachTime = 0L
        }
    }

    override fun doDisappear() {
        log("VillageArena.doDisappear()")
        lastDetachTime = Clock.now()
    }

    override fun onDispose() {
        log("[${info.id}] === VillageArena.doDispose()")
        // A second run of onDispose throws here, before any spine is touched.
        if (isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        }
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        // snowmanSpine may be null, which disposeSpine passes over, as it does spines already
        // disposed.
        disposeSpine(snowmanSpine)
        ticker.dispose()
        AppConfig.actorsPaused.remove(::onActorsPausedChange)
        super.onDispose()
        // The id is taken and the field set to 0 first, so the field no longer names the manager
        // by the time it is destroyed.
        val id = spineManagerId
        spineManagerId = 0L
        // A failed consistency check does not stop disposal. The exception is thrown from a timer
        // 500 ms later, and the manager is destroyed now in either case.
        if (!Spine.runtime.checkConsistency(id)) {
            Clock.timer.post({ throw IllegalStateException("DEFERRED 500 ms. SpineManager consistency failed") }, 500L)
        }
        Spine.runtime.managers.destroySpineManager(id)
        log("[${info.id}] === ~VillageArena.doDispose()")
    }

    fun onActorsPausedChange(paused: Boolean) {
        // The work is posted to the stage thread controller. Pausing disposes every actor and
        // creates fresh ones, which are left unstarted. Resuming starts the current actors,
        // subject to the checks in startActors.
        stage.threadController.post {
            if (paused) {
                disposeActors()
                createActors()
            } else {
                startActors()
            }
        }
    }

    fun createSettleTasks(): Task {
        // Asks the stork controller, grandpa, grandma, the flock, the cat, the dog, the cow and
        // the horse for settle tasks. The pig, the tractor and cat2 are not asked. Each result
        // goes through addOrNot, and the list is started before it is returned.
        val tasks = TaskList()
        tasks.addOrNot(storkController.createSettleTask())
        tasks.addOrNot(grandpa.createSettleTask())
        tasks.addOrNot(grandma.createSettleTask())
        tasks.addOrNot(chickenFlock.createSettleTask())
        tasks.addOrNot(cat.createSettleTask())
        tasks.addOrNot(dog.createSettleTask())
        tasks.addOrNot(cow.createSettleTask())
        tasks.addOrNot(horse.createSettleTask())
        tasks.start()
        return tasks
    }

    override fun handleCommand(command: String?): Boolean {
        // Returns false before loading finishes, for a null command and for an unknown command. It
        // returns true once a command has been dispatched, even if the scene that command starts
        // first waits in loadAsync.
        if (!isLoaded) {
            return false
        } else if (command == null) {
            return false
        } else {
            when (command) {
                "1" -> log("1")
                "2" -> {
                    log("2")
                    // The debug script runs only in grandpa's loadAsync callback, after he has
                    // loaded.
                    grandpa.loadAsync {
                        grandpa.runScript(GrandpaDebugScript())
                    }
                }
                "artist" -> grandpa.addScript(GrandpaArtistScript(0))
                "axe" -> grandpa.addScript(WoodcutterScene())
                "balalayka" -> grandpa.addScript(BenchScene(2).apply { flags = 1u })
                "bench" -> grandpa.addScript(BenchScene(0).apply { flags = 1u })
                "bone" -> dog.loadAsync {
                    dog.resetActor()
                    dog.script?.cancel()
                    // The dog is put on the road, facing direction 1 or 2 at random, 40 units in
                    // from the end of its corner position, on the side that
                    // ItemUtil.sign(direction) gives. Its wander script then digs up one of four
                    // items, picked at random.
                    dog.levelId = WalkMap.Zone.ROAD
                    dog.direction = if (Random.nextBoolean()) 1 else 2
                    dog.worldX = dog.getCornerPosition().end - ItemUtil.sign(dog.direction) * 40.0f
                    val script = DogPlayScript { wander ->
                        val dig = ChestDigDog()
                        dig.setDugItem(RandomUtil.pick(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                        wander.runScript(dig)
                    }
                    dog.runScript(script)
                }
                "book" -> grandpa.addScript(BenchScene(3).apply { flags = 1u })
                "bucket" -> grandpa.addScript(GrandpaWellScript())
                "butterfly" -> {
                    // Picks a butterfly if the controller reports day, otherwise a moth. The
                    // insect appears at once and starts flying after loading.
                    val insect = fireflyController.getFree(
                        if (fireflyController.isDay()) FireflyType.BUTTERFLY else FireflyType.MOTH
                    )
                    insect.appear()
                    insect.loadAsync {
                        insect.runScript(FlyScript())
                    }
                }
                "cart" -> {
                    // Both actors are reset, but the cart script is started on the horse only
                    // after grandpa has loaded.
                    grandpa.resetActor()
                    horse.resetActor()
                    grandpa.loadAsync {
                        horse.runScript(horse.createCartScript().apply { flags = 1u })
                    }
                }
                "cat" -> {
                    cat.resetActor()
                    cat.start()
                }
                "cat_fight" -> catFight(1u)
                "cat_roof" -> catRoof(1u)
                "clew" -> playClew(1u)
                "cow" -> cow.runDemo()
                "cup" -> {
                    grandpa.addScript(CoffeeScene().apply { flags = 3u })
                    CoffeeScene()
                }
                "dog" -> {
                    dog.resetActor()
                    dog.start()
                }
                "dog_play" -> dogPlay(1u)
                "dragonfly" -> {
                    val dragonfly = dragonflyController.getFree()
                    dragonfly.loadAsync {
                        dragonfly.runScript(DragonflyScript())
                    }
                }
                "duck" -> grandpa.addScript(ScriptDuck())
                "firefly" -> {
                    val insect = fireflyController.getFree(FireflyType.FIREFLY)
                    insect.appear()
                    insect.loadAsync {
                        insect.runScript(FlyScript())
                    }
                }
                "fish" -> {
                    // The season picks the scene: winter fishing in winter, the ordinary fishing
                    // scene in any other season. Either one gets flags 1u.
                    if (landscape.context.season.id == "winter") {
                        WinterFishingScene()
                    } else {
                        GrandpaFishing()
                    }.also {
                        it.flags = 1u
                        grandpa.addScript(it)
                    }
                }
                "grandma" -> grandma.loadAsync {
                    grandma.resetActor()
                    grandma.runDefaultScript()
                }
                "grandma_cat_play" -> catPlay(1u)
                "guitar" -> grandpa.addScript(BenchScene(1).apply { flags = 1u })
                "horse" -> {
                    horse.resetActor()
                    // The pose kind is one of 0, 1 or 6, chosen at random.
                    val kinds = mutableListOf(0, 1, 6)
                    horse.runScript(horse.poseFor(kinds.random(Random)))
                }
                "kite" -> grandpa.addScript(ScriptKite())
                "mona" -> grandma.poseForPortrait(3u) {
                    // Grandpa's artist script is added only in the callback of grandma's portrait
                    // pose.
                    grandpa.addScript(GrandpaArtistScript(1).apply { flags = 2u })
                }
                "milk" -> grandma.milk()
                "mushroom" -> {
                    GrandpaMushrooms().apply { if (AppConfig.debug) flags = 1u }.also { grandpa.addScript(it) }
                }
                "patty_cake" -> pattyCake()
                "photo" -> photo(1u)
                "pig_chase" -> grandpa.addScript(PigPursuitScene())
                "pullups" -> tree.loadAsync {
                    // Pull-ups wait for the tree to load before grandpa's scene is added.
                    grandpa.addScript(PullUpsScene().apply { flags = 1u })
                }
                "scythe" -> grandpa.addScript(GrandpaMowScene())
                "ski" -> grandpa.addScript(ScriptSki())
                "skating" -> grandpa.addScript(GrandpaIceSkatingScene().apply { flags = 1u })
                "sleigh" -> grandpa.addScript(PigSleddingScene().apply { flags = 1u })
                "sausage" -> sausage(1u)
                "snowball" -> snowball(1u)
                "snowman" -> grandpa.addScript(ScriptSnowman().apply { flags = 3u })
                "spade" -> grandpa.addScript(ScriptSpade().apply { flags = 1u })
                "stork" -> storkController.nest.loadAsync {
                    // Once the nest has loaded it starts, and then the stork's and the chick's
                    // arrival scripts run on the shared controller.
                    storkController.nest.start()
                    storkController.stork.runScript(StorkArrivalScript(storkController))
                    storkController.chick.runScript(ChickScript(storkController))
                }
                "stork_baby" -> storkController.stork.runScript(StorkBabyScript(true))
                "sugar" -> sugar(1u)
                "sunbathe" -> grandpa.addScript(SunbatheBehavior().apply { flags = 1u })
                "swim" -> grandpa.addScript(SwimmingBehavior())
                "swings" -> swings(1u)
                "test_cat" -> if (this::cat.isInitialized) {
                    // The cat command here checks whether the cat has been created before using
                    // it.
                    cat.loadAsync { cat.runTest() }
                }
                "test_cow" -> cow.loadAsync { cow.runTest() }
                "test_dog" -> dog.loadAsync { dog.runTest() }
                "test_horse" -> horse.loadAsync { horse.runTest() }
                "tamburin" -> grandpa.addScript(GrandpaShamanScene().apply { flags = 1u })
                "test_grandma" -> grandma.loadAsync { grandma.runTest() }
                "test_grandpa" -> grandpa.loadAsync { grandpa.runTest() }
                "thinking" -> grandpa.addScript(ScriptThinking().apply { flags = 1u })
                "tractor" -> tractor.loadAsync {
                    // The tractor script sets its own flags and drives once the tractor has
                    // loaded.
                    tractor.runScript(TractorScript {
                        it.flags = 1u
                        it.drive()
                    })
                }
                "tree" -> grandpa.addScript(ScriptTree().apply { flags = 1u })
                "turns" -> grandpa.addScript(WalkAroundHouseScene())
                "workout" -> grandpa.addScript(ScriptWorkout(Random.nextInt(3)).apply { flags = 1u })
                "yoga" -> grandpa.addScript(ScriptWorkout(2).apply { flags = 1u })
                else -> return false
            }

            return true
        }
    }

    private fun catFight(flags: UInt) {
        // Both cats are loaded before either is reset. The first cat's placement on the road
        // corner happens inside the CatScript body, when that script runs, not at the moment the
        // script is built.
        cat.loadAsync {
            cat2.loadAsync {
                cat.resetActor()
                cat2.resetActor()
                val script = CatScript {
                    cat.levelId = WalkMap.Zone.ROAD
                    cat.direction = if (Random.nextBoolean()) 1 else 2
                    cat.worldX = cat.getCornerPosition().end
                    it.runFight()
                }
                script.flags = flags
                cat.runScript(script)
            }
        }
    }

    private fun playClew(flags: UInt) {
        // Grandma and the cat are both loaded first. The cat is set on the bench level facing
        // direction 2 to play with the clew, and grandma runs her bench scene with the same flags.
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActor()
                cat.resetActor()
                cat.direction = 2
                cat.levelId = WalkMap.Zone.BENCH
                val script = CatScript { it.playWithClew() }
                script.flags = flags
                cat.runScript(script)
                grandma.runBenchScene(flags)
            }
        }
    }

    private fun catPlay(flags: UInt) {
        // Both actors are loaded and reset. Grandma's activity, scene and role script all use the
        // scene's playAnimName.
        grandma.loadAsync {
            cat.loadAsync {
                grandma.resetActor()
                cat.resetActor()
                val scene = GrandmaCatPlayScene(grandma, cat)
                grandma.setGoingActivity(scene.playAnimName)
                grandma.scene = scene
                // This compares for exactly 1u, unlike the bit tests in the dog scenes, so flags
                // 3u would take the other branch.
                if (flags == 1u) {
                    val catScript = CatScript()
                    catScript.sceneName = scene.playAnimName
                    catScript.setRole(scene.CatRole())
                    cat.runScript(catScript)
                } else if (!cat.isActivity("cat_play_grandma")) {
                    cat.script?.cancel()
                    cat.finishActivity()
                    cat.direction = 2
                    cat.levelId = WalkMap.Zone.TREE
                    cat.runScript(CatScript { it.idle() })
                    check(cat.isActivity("cat_play_grandma")) { "cat is not allowed to play" }
                }
                // Grandma's part always runs through a RoleScript tied to the scene, whichever
                // branch set up the cat.
                val grandmaScript: ScriptSpineActor = RoleScript(scene.GrandmaRole())
                grandmaScript.sceneName = scene.playAnimName
                grandmaScript.flags = flags
                grandma.runScript(grandmaScript)
            }
        }
    }

    private fun catRoof(flags: UInt) {
        // No loadAsync wait here. The same flags go on both the outer wander script and the
        // roof-walk action it runs.
        val script = CatScript { wander ->
            val action = ActionScript(CatActions.RoofWalk())
            action.flags = flags
            wander.runScript(action)
        }
        script.flags = flags
        cat.runScript(script)
    }

    private fun sausage(flags: UInt) {
        // Both actors are loaded and the dog is reset onto the road before the scene exists.
        // prepare runs before grandpa's partner slot is read and before his activity changes.
        grandpa.loadAsync {
            dog.loadAsync {
                val sceneName = "dog_eats_sausage"
                dog.resetActor()
                dog.levelId = WalkMap.Zone.ROAD
                val scene: GrandpaFeedActivity = DogEatsSausage(grandpa, dog)
                scene.prepare()
                val slot = grandpa.partnerSlot
                // The scene takes grandpa off whatever his own life was heading for.
                grandpa.resetActivity()
                grandpa.setGoingActivity(sceneName)
                grandpa.scene = scene
                // The lowest flag bit makes the dog take its role in the scene.
                if ((flags and 1u) != 0u) {
                    dog.pose = CatPose.STAND
                    dog.setGoingActivity(sceneName)
                    val dogScript = DogPlayScript()
                    dogScript.setRole(scene.DogRole())
                    dogScript.runScript(SausageDogScript(flags, this, sceneName)) { dog.finishActivity() }
                    dog.runScript(dogScript)
                } else {
                    // Without the role bit, the dog idles standing in the scene's zone, facing
                    // away from the scene direction. Its onFinish check throws unless the dog is
                    // in the sceneName activity by then.
                    dog.pose = CatPose.STAND
                    dog.direction = ItemUtil.opposite(scene.direction)
                    dog.levelId = scene.zone
                    dog.runScript(DogPlayScript { script ->
                        script.idle()
                        script.onFinish { check(dog.isActivity(sceneName)) }
                    })
                }
                // Grandpa's role runs through his partner slot rather than runScript, and the
                // callback passed to slot.run calls grandpa.finishActivity.
                val grandpaScript: ScriptSpineActor = RoleScript(scene.GrandpaRole())
                grandpaScript.flags = flags
                slot.run(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    private fun sugar(flags: UInt) {
        // Follows the same steps as sausage, with SugarScene. The dog faces away from the scene
        // direction in both branches, and its role script has no finishActivity callback.
        grandpa.loadAsync {
            dog.loadAsync {
                val sceneName = "dog_eats_sugar"
                dog.resetActor()
                dog.levelId = WalkMap.Zone.ROAD
                val scene: GrandpaFeedActivity = SugarScene(grandpa, dog)
                scene.prepare()
                val slot = grandpa.partnerSlot
                grandpa.resetActivity()
                grandpa.setGoingActivity(sceneName)
                grandpa.scene = scene
                dog.direction = ItemUtil.opposite(scene.direction)
                if ((flags and 1u) != 0u) {
                    dog.setGoingActivity(sceneName)
                    val dogScript = DogPlayScript()
                    dogScript.setRole(scene.DogRole())
                    dogScript.runScript(SugarDogScript(flags, this, sceneName))
                    dog.runScript(dogScript)
                } else {
                    dog.runScript(DogPlayScript { script ->
                        script.idle()
                        script.onFinish { check(dog.isActivity(sceneName)) }
                    })
                }
                val grandpaScript: ScriptSpineActor = RoleScript(scene.GrandpaRole())
                grandpaScript.flags = flags
                slot.run(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    private fun dogPlay(flags: UInt) {
        // Follows the same steps as the other feed scenes, with the stick game. In the role branch
        // the flags are set on the dog's own script too.
        grandpa.loadAsync {
            dog.loadAsync {
                val sceneName = "play_dog_stick"
                dog.resetActor()
                val zone = WalkMap.Zone.ROAD
                dog.levelId = zone
                val scene = PlayDogStickScript(grandpa, dog)
                scene.prepare()
                val slot = grandpa.partnerSlot
                grandpa.resetActivity()
                grandpa.setGoingActivity(sceneName)
                grandpa.scene = scene
                dog.direction = ItemUtil.opposite(scene.direction)
                if ((flags and 1u) != 0u) {
                    dog.setGoingActivity(sceneName)
                    val dogScript = DogPlayScript()
                    dogScript.flags = flags
                    dogScript.setRole(scene.DogRole())
                    dog.runScript(dogScript)
                } else {
                    // Without the role bit, the dog's direction set just above is overwritten with
                    // the scene direction. The dog then sits 200 units from scene.centerX, on the
                    // side that ItemUtil.sign(scene.direction) gives.
                    dog.levelId = zone
                    dog.direction = scene.direction
                    dog.worldX = scene.centerX + ItemUtil.sign(scene.direction) * 200.0f
                    dog.runScript(DogPlayScript { script ->
                        script.holdPose(CatPose.SIT)
                        script.onFinish { check(dog.isActivity(sceneName)) }
                    })
                }
                val grandpaScript: ScriptSpineActor = RoleScript(scene.GrandpaRole())
                grandpaScript.flags = flags
                slot.run(grandpaScript) { grandpa.finishActivity() }
            }
        }
    }

    private fun photo(flags: UInt) {
        // Both grandparents are loaded and grandma is reset. Both RoleScripts share photoPrefix as
        // their sceneName, are marked synced, and carry the same flags. Grandma's script runs
        // directly and grandpa's runs through his partner slot, with no finish callback.
        grandpa.loadAsync {
            grandma.loadAsync {
                grandma.resetActor()
                val scene = PhotoScene(grandpa, grandma)
                scene.prepare()
                val slot = grandpa.partnerSlot
                grandpa.resetActivity()
                grandpa.setGoingActivity(scene.photoPrefix)
                grandpa.scene = scene
                val grandmaScript = RoleScript(scene.GrandmaRole())
                grandmaScript.sceneName = scene.photoPrefix
                grandmaScript.flags = flags
                grandmaScript.isSynced = true
                grandma.runScript(grandmaScript)
                val grandpaScript = RoleScript(scene.GrandpaRole())
                grandpaScript.sceneName = scene.photoPrefix
                grandpaScript.flags = flags
                grandpaScript.isSynced = true
                slot.run(grandpaScript)
            }
        }
    }

    fun snowball(flags: UInt = 0u) {
        // Follows the same two-role setup as photo, keyed by the scene's activityId. The flags
        // default to 0u when a caller passes none.
        grandpa.loadAsync {
            grandma.loadAsync {
                grandma.resetActor()
                val scene = SnowballScene(grandpa, grandma)
                scene.prepare()
                val slot = grandpa.partnerSlot
                grandpa.resetActivity()
                grandpa.setGoingActivity(scene.activityId)
                grandpa.scene = scene
                val grandmaScript = RoleScript(scene.GrandmaRole())
                grandmaScript.sceneName = scene.activityId
                grandmaScript.flags = flags
                grandmaScript.isSynced = true
                grandma.runScript(grandmaScript)
                val grandpaScript = RoleScript(scene.GrandpaRole())
                grandpaScript.sceneName = scene.activityId
                grandpaScript.flags = flags
                grandpaScript.isSynced = true
                slot.run(grandpaScript)
            }
        }
    }

    fun swings(flags: UInt) {
        // Waits for the tree as well as both grandparents before the swing scene is set up, keyed
        // by swingsName.
        tree.loadAsync {
            grandpa.loadAsync {
                grandma.loadAsync {
                    grandma.resetActor()
                    val scene = SwingsScene(grandpa, grandma)
                    val slot = grandpa.partnerSlot
                    grandpa.resetActivity()
                    grandpa.setGoingActivity(scene.swingsName)
                    grandpa.scene = scene
                    val grandmaScript = RoleScript(scene.GrandmaRole())
                    grandmaScript.sceneName = scene.swingsName
                    grandmaScript.flags = flags
                    grandmaScript.isSynced = true
                    grandma.runScript(grandmaScript)
                    val grandpaScript = RoleScript(scene.GrandpaRole())
                    grandpaScript.sceneName = scene.swingsName
                    grandpaScript.flags = flags
                    grandpaScript.isSynced = true
                    slot.run(grandpaScript)
                }
            }
        }
    }

    fun pattyCake(flags: UInt = 0u) {
        // Follows the same two-role setup, keyed by animPrefix. The patty_cake command calls it
        // without flags, so its scripts get 0u.
        grandpa.loadAsync {
            grandma.loadAsync {
                grandma.resetActor()
                val scene = PattyCakeScene(grandpa, grandma)
                scene.prepare()
                val slot = grandpa.partnerSlot
                grandpa.resetActivity()
                grandpa.setGoingActivity(scene.animPrefix)
                grandpa.scene = scene
                val grandmaScript = RoleScript(scene.GrandmaRole())
                grandmaScript.sceneName = scene.animPrefix
                grandmaScript.flags = flags
                grandmaScript.isSynced = true
                grandma.runScript(grandmaScript)
                val grandpaScript = RoleScript(scene.GrandpaRole())
                grandpaScript.sceneName = scene.animPrefix
                grandpaScript.flags = flags
                grandpaScript.isSynced = true
                slot.run(grandpaScript)
            }
        }
    }

    fun setTraceVisible(actor: SpineActor, visible: Boolean) {
        // Does nothing when the trace's presence already matches visible, so the checkNotNull
        // further down only meets a trace that exists.
        if ((actor.trace != null) == visible) {
            return
        }
        if (visible) {
            val line = TraceLine(landscape.projector, container)
            val scale = 255f
            val red = min((0.0f * scale).toInt(), 255)
            val green = min((scale * 1.0f).toInt(), 255)
            // With blue at 51, red at 0 and green at 255, the packed colour is 0x00FF33, a green
            // line.
            line.color = min((scale * 0.2f).toInt(), 255) or (red shl 16 or (green shl 8))
            line.alpha = 1.0f
            line.setThickness(2.0f)
            line.name = actor.name + "_trace"
            container.addChild(line)
            actor.trace = line
            return
        }
        container.removeChild(checkNotNull(actor.trace))
        actor.trace = null
    }

    /** The levels as grandpa's mushroom walk names them. */
    fun zones() = Zones()

    inner class Zones {
        /** The top of the meadow: the house's level, the farthest the walk goes. */
        fun top() = contextBinder.findLevel(WalkMap.Zone.BENCH)

        /** The nearest level, the bottom of the view. */
        fun bottom() = contextBinder.findLevel(WalkMap.Zone.ROAD)

        /** Beyond this level, the farthest one, an actor has gone too far. */
        fun far() = contextBinder.findLevel(WalkMap.Zone.BACKYARD)

        /** The level an actor that went too far is put back on. */
        fun initial() = bottom()
    }

    // The spellings that other files call members of the arena by.
    val placement: BenchController
        get() = benchController
    val spineContext
        get() = landscape.spineContext
    val isDebug: Boolean
        get() = AppConfig.debug
    val root: DisplayObjectContainer
        get() = container
    val rootNode: DisplayObjectContainer
        get() = container
    val content: DisplayObjectContainer
        get() = container
    val disposed: Boolean
        get() = isDisposed

    @JvmName("containerOf")
    fun getContainer() = container

    @JvmName("entriesOf")
    fun getEntries() = entries

    @JvmName("glareColorOf")
    fun getGlareColor() = glareColor

    /**
     * Returns the lateinit door controller, so calling it before the first attach throws.
     */
    fun getHouse(): DoorController = doorController

    fun getSoundManager(): SoundManager = audio

    @JvmName("pigOf")
    fun getPig() = pig

    @JvmName("grandmaOf")
    fun getGrandma() = grandma

    @JvmName("dogOf")
    fun getDog() = dog

    @JvmName("horseOf")
    fun getHorse() = horse

    @JvmName("visitorOf")
    fun getVisitor() = visitor

    fun getShadowColor(): Vector4 {
        // Winter gets its own shadow colour; every other season gets the second one.
        if (view.context.season.id == "winter") {
            return Vector4(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        }
        return Vector4(0.0f, 0.0f, 0.0f, 0.27450982f)
    }

    private fun onContextChange(e: Event?) {
        // Only a full refresh or a season change updates the chicken flock; all other context
        // deltas are ignored.
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (!delta.all && !delta.seasonChanged) {
            return
        }
        chickenFlock.update()
    }

    private fun onWindChange(e: Event?) {
        val direction = sign(landscape.context.windSpeed)
        val speed = abs(landscape.context.windSpeed)
        // Wind strength mapped to 0..1
        val strength = min(max(0.6125f * (speed * speed) / 137.8125f, 0.0f), 1.0f)
        // Nothing changes unless the tree spine has an entry on track 1. The addition steps
        // further down also need the tree_add_spn actor and its spine.
        val current = treeSpine?.state?.getCurrent(1) ?: return
        // Wind speed −7.5 gives direction −1 and strength 0.25, so the sway alpha is 0.25; the
        // same speed blowing the other way gives −0.25.
        current.alpha = -direction * strength
        val nameHash = NameHash.of("tree_add_spn")
        val treeAddition = container.children.firstOrNull { it.nameHash == nameHash } as? Actor ?: return
        val state = treeAddSpine?.state ?: return
        // Positive wind faces the addition in direction 1. Zero or negative wind faces it in
        // direction 2.
        treeAddition.direction = if (direction > 0.0f) 1 else 2
        var entry = state.getCurrent(0)
        // Outside winter, strength 0.25 picks autumn_storm_leaf, 0.5 picks the second level and
        // 0.7 picks the third. Winter uses the snow set at the same thresholds.
        val animation = if (landscape.context.model.season.id == "winter") {
            if (strength < 0.2f) {
                ""
            } else if (strength < 0.333f) {
                "winter_storm_snow"
            } else if (strength < 0.666f) {
                "winter_storm_snow2"
            } else {
                "winter_storm_snow3"
            }
        } else if (strength < 0.2f) {
            ""
        } else if (strength < 0.333f) {
            "autumn_storm_leaf"
        } else if (strength < 0.666f) {
            "autumn_storm_leaf2"
        } else {
            "autumn_storm_leaf3"
        }
        if (animation == "") {
            // Below strength 0.2 the running storm animation is only allowed to finish its loop,
            // not cut off; the name is cleared so the next storm starts it again.
            entry?.loop = false
            stormAnimationName = ""
        } else if (stormAnimationName != animation) {
            // The name is stored before the animation is set, so each later call at the same level
            // only updates the time scale.
            stormAnimationName = animation
            entry = state.setAnimation(0, animation, true)
        }
        // Playback speed follows strength: 0.35 at strength 0.2 and 1.0 * 1.2 + 0.35 = 1.55 at
        // strength 1.0.
        entry?.timeScale = MathUtil.progress(strength, 0.2f, 1.0f) * 1.2f + 0.35f
    }

    private fun onWeatherChange(value: Any?) {
        // Rain adds one "rain" event with 8000, and only while nothing listens for "rain". Any
        // other precipitation removes the event.
        if (view.context.weather.sky.precipitation.isRain()) {
            if (!eventBus.hasListeners("rain")) {
                eventBus.add(EventBus.Event("rain", null), 8000)
            }
            return
        }
        eventBus.remove("rain")
    }

    private fun createActors() {
        // Each actor is added to the container before its field is set. Running this again after
        // disposeActors replaces every reference. The chicken flock is built from the view and is
        // not added to the container.
        chickenFlock = ChickenFlock(view)
        val grandpa = GrandpaActor(view)
        container.addChild(grandpa)
        this.grandpa = grandpa
        val grandma = Grandma(view)
        container.addChild(grandma)
        this.grandma = grandma
        val dog = DogActor(view)
        container.addChild(dog)
        this.dog = dog
        val cat = Cat(view)
        container.addChild(cat)
        this.cat = cat
        val horse = Horse(view)
        container.addChild(horse)
        this.horse = horse
        val cow = Cow(view)
        container.addChild(cow)
        this.cow = cow
        val pig = Pig(view)
        container.addChild(pig)
        this.pig = pig
        val tractor = Tractor(view)
        container.addChild(tractor)
        this.tractor = tractor
        val cat2 = Cat(view)
        container.addChild(cat2)
        this.cat2 = cat2
    }

    private fun startActors() {
        // Nothing starts while actors are paused or in test or demo mode. When starting does
        // happen, the pig and cat2 are created but not started here.
        if (!AppConfig.actorsPaused.value && !AppConfig.isTestMode && !AppConfig.isDemoMode) {
            grandpa.start()
            chickenFlock.start()
            grandma.start()
            dog.start()
            cat.start()
            cow.start()
            horse.start()
            tractor.start()
        }
    }

    private fun disposeActors() {
        // The flock is disposed unconditionally. Each other actor is disposed only if it isn't
        // already, so this can follow disposeChildren or run again after a pause.
        chickenFlock.dispose()
        if (!dog.isDisposed) {
            dog.dispose()
        }
        if (!cat.isDisposed) {
            cat.dispose()
        }
        if (!horse.isDisposed) {
            horse.dispose()
        }
        if (!cow.isDisposed) {
            cow.dispose()
        }
        if (!pig.isDisposed) {
            pig.dispose()
        }
        if (!tractor.isDisposed) {
            tractor.dispose()
        }
        if (!grandma.isDisposed) {
            grandma.dispose()
        }
        if (!grandpa.isDisposed) {
            grandpa.dispose()
        }
        if (!cat2.isDisposed) {
            cat2.dispose()
        }
    }

    // True while the snowman was built less than a week ago
    private fun isSnowmanRecent(): Boolean {
        return view.context.moment.time - landscape.memory.getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    private fun disposeSpine(spine: SpineObject?) {
        // Skips null spines and spines already disposed, so onDispose can pass every field, loaded
        // or not.
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    private fun detachSpine(child: DisplayObject?, spine: SpineObject?) {
        // Works only on a live Actor and a non-null spine. The spine is removed from the actor,
        // and an empty DisplayObject is put in as the actor's content.
        val actor = child as? Actor
        if (actor != null && !actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            actor.content = DisplayObject()
        }
    }

    private fun attachDebug() {}

    /** What the cats remember (times in ms on the clock; 0 = never) and the pose they were left in. */
    class CatState {
        var lastMilkTime = 0L
        var lastFishStealTime = 0L
        var lastProfileTime = 0L
        var pose = CatPose.STAND
    }

    /** The village's entries, in the order they came. */
    class Entries {
        private val items = mutableListOf<EntryInfo>()

        fun add(entry: EntryInfo) {
            // Duplicates are kept; nothing is checked before adding.
            items.add(entry)
        }

        /**
         * Visits the entries in the order they were added.
         */
        fun forEachItem(action: (EntryInfo) -> Unit) = items.forEach(action)
    }

    companion object {
        /**
         * Held in the companion object, so one setting applies to every arena. doAfterAttach reads
         * it to place the snowman even without a recent build.
         */
        private var forceSnowman = false
        /**
         * Five seconds in debug builds and five minutes otherwise; doAppear compares the time
         * since the last disappear against it.
         */
        private val appearResetDelay = if (AppConfig.debug) 5000L else 300000L

        fun setForceSnowman(value: Boolean) {
            forceSnowman = value
        }
    }
}
