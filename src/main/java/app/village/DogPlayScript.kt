package app.village

import animal.script.CatPose
import animal.script.DirectionAction as TurnCommand
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import animal.script.TargetFinder
import animal.script.TargetLevelAnimal
import app.scene.walk.WalkMap
import events.EventBus
import bus.HumanActivities
import util.ItemUtil
import app.actor.SpineActor
import app.cats.GrandpaFeedActivity
import kotlin.math.sign
import kotlin.random.Random
import movement.RunScript
import rs.core.debug
import time.Clock
import movement.DelayAction
import script.Action
import util.FloatInterval
import util.RandomUtil
import village.ActorTarget as FollowTarget
import village.Human
import village.Person
import village.SceneRoot
import village.ScriptSpineActor
import yo.nativeland.village.ActivityResult as ActivityAnswer

/**
 * The dog's own script: it wanders its levels, digs up and buries bones, pees, rests at the bench
 * and takes part in grandpa's scenes. The body given at construction runs when it starts, unless
 * a role was set (setRole); the role's script runs then instead.
 */
class DogPlayScript(private val onDone: ((DogPlayScript)->Unit)? = null): DogBase(), EventBus.EventListener {
    /** The pose the dog holds instead of going its own way (idle, holdPose), or null. */
    private var heldPose: CatPose? = null

    protected override fun canStartActivity(activityId: String): ActivityAnswer {
        // A busy dog rejects everything. The listed ids stop all current work and start the
        // approach. Every other id returns PASS.
        if (getDog().isBusy()) return ActivityAnswer.REJECT
        if (activityId == "play_dog_stick" || activityId == "dog_eats_sausage" || activityId == "dog_eats_sugar") {
            stopAll()
            startPlay(activityId)
            return ActivityAnswer.ACCEPT
        }
        return ActivityAnswer.PASS
    }

    private fun startPlay(id: String) {
        getDog().setGoingActivity(id)
        // Throws ClassCastException unless grandpa's current scene is a GrandpaFeedActivity.
        val activity: GrandpaFeedActivity = landscapeContext.grandpa.scene as GrandpaFeedActivity
        val variant = activity.getVariant()
        val personDirection = ItemUtil.sign(variant).toInt()
        val target = activity.DogTarget()
        target.setDirection(ItemUtil.opposite(variant))
        target.setUseDirection(true)
        target.setExact(true)
        val x = getDog().getWorldX()
        val cx = activity.getAnchorX()
        val targetX = cx + 150 * personDirection
        // Truncation to Int gives sign 0 for a gap under one unit, which also counts as a
        // mismatch.
        val dogDirection = (x - targetX).toInt().sign
        // Example: with anchor 1000 and person direction 1, the target is 1150. A dog at 900 gives
        // sign -1, so the target moves to 1200 at the dog's own depth.
        if (dogDirection != personDirection) {
            target.setWorldX(activity.getAnchorX() + 200 * personDirection)
            target.setWorldZ(getDog().getWorldZ())
        }
        val command = RunScript(GoToTargetScript(target))
        enqueueCommand(command)
    }

    override fun onSetup() {
        getRunner().subscribe("beware_road", this)
    }

    override fun onEnter() {
        getRunner().unsubscribe("beware_road", this)
        // With no pending action, only the done callback runs. A pending action together with a
        // callback fails the check and throws IllegalStateException.
        val action = pendingAction
        if (action == null) {
            onDone?.invoke(this)
            return
        }
        check(onDone==null)
        stopActor()

        action.attach(getOwner())

        // A person target provides its own script to run.
        if (action is Person) {
            val script = action.getScript(dog) as ScriptSpineActor
            script.setFlags(getFlags())
            runScript(script)
        }
    }

    override fun onLeave() {
        // Leaving hides the person and drops the cached action before picking the next walk.
        dog.setVisible(false)
        cachedAction = null
        chooseTarget()
    }

    private fun chooseTarget() {
        if (getDog().getMouthItem() == DogActor.MouthItem.BONE) {
            // The current area is removed only if it is one of the three listed zones.
            val places = targetTypes.toMutableList()
            places.remove(getDog().getArea())
            goToPlace(RandomUtil.randomItem(places))
            return
        } else if (getDog().getMouthItem() == DogActor.MouthItem.SAUSAGE) {
            val places = allPlaces.toMutableList()
            places.remove(getDog().getArea())
            goToPlace(RandomUtil.randomItem(places))
            return
        } else {
            // There is a 10% chance to go for the bone. A known location leads to digging there,
            // otherwise the dog picks the bone up at the road. A 1% tree walk applies only to the
            // remaining 90%, so about 0.9% overall.
            if (Random.nextFloat() < 0.1f) {
                val location = getDog().getBoneLocation()
                if (location != null) {
                    goToZone(location.zone) { walkToSpot(location) }
                    return
                }
                goToZone(WalkMap.Zone.ROAD) { setBoneMode() }
                return
            }
            if (Random.nextFloat() < 0.01f) {
                walkToZone(WalkMap.Zone.TREE, 2) { walkToTree() }
                return
            }
        }
        val zone = entryZone
        val direction = dog.getDirection()
        // In 10% of cases the dog walks against the person's facing.
        val walkDirection = if (Random.nextFloat() < 0.1f) ItemUtil.opposite(dog.getDirection()) else direction
        walkToZone(zone, walkDirection) { finishWalk() }
    }

    override fun onIdle() {
        val pose = heldPose
        if (pose != null) {
            // Holding a pose: the dog stays in it and waits.
            setAnimationPose(pose)
            enqueueCommand(DelayAction(1000L))
            return
        }

        val going = dog.goingActivity
        if (going != null) {
            // On its way to an accepted scene the dog waits at its place until the scene starts;
            // once grandpa has left the scene the dog goes its own way again.
            if (landscapeContext.grandpa.isActivity(going)) {
                enqueueCommand(DelayAction(500L))
                return
            }
            dog.resetActivity()
        }

        if (isSpecialWalk()) {
            runScript(ScriptDog.ExitScript())
            return
        }

        if (getDog().getMouthItem() == DogActor.MouthItem.BONE) {
            val bounds = getDog().getViewportWorldXRange()
            // Exits when the dog is past the viewport centre in the direction it faces. Example:
            // direction sign +1, centre 500 and x 600 give 100, so it exits.
            if (ItemUtil.sign(getDog().getDirection()) * (getDog().getWorldX() - bounds.center) > 0) {
                runScript(ScriptDog.ExitScript())
                return
            }
            val x = computeWalkX()
            runScript(GoToTargetScript(SceneRoot(x, getDog().getArea())))
            runScript(DigBoneEndDog())
            return
        }

        if (getDog().getMouthItem() == DogActor.MouthItem.SAUSAGE) {
            // Walks 100 to 200 units ahead, then eats.
            val f = 100 + 100 * Random.nextFloat()
            val wx = getDog().getWorldX() + f * ItemUtil.sign(getDog().getDirection())
            runScript(GoToTargetScript(SceneRoot(wx, getDog().getArea())))
            runScript(GrandpaEatScript())
            return
        }

        val benchTarget = findBench();
        // A ready bench wins over any cached target, which is then dropped.
        if (benchTarget != null && benchTarget.isReady()) {
            this.cachedAction = null;
            runScript(GoToTargetScript(benchTarget));
            return;
        }

        // The same target is reused across idles until it is reached directly or cleared.
        var action = cachedAction
        if (action == null) {
            action = createAction()
            cachedAction = action
        }

        val helper = helper
        val target = helper.findIntermediate(action)
        if (target == null) {
            cachedAction = null
            runScript(GoToTargetScript(action))
            return
        }

        // The cached target is kept, so the next idle continues toward it. Pee runs only if the
        // leg was not cancelled.
        pushScript(GoToTargetScript(target)) { action: Action ->
            playIfIdle(action)
        }
    }

    // The dog play script's own spellings of its actor, its queue and the helpers it calls.
    private fun getOwner() = actor
    @JvmName("actorOf") private fun getActor() = actor
    private fun ScriptSpineActor.setFlags(value: UInt) { flags = value }
    private fun getPlace() = dog.levelId
    private fun stopAll() = controller.clear()
    private fun Person.getScript(person: DogActor) = createScript()
    private fun Person.isReady() = isAvailable()
    private fun SceneRoot.setWorldZ(z: Float) = setTargetZ(z)
    private fun SpineActor.isTraceEnabled() = trace != null
    private fun SpineActor.getName() = name
    /** The dog is on the landscape's display stage. */
    private fun DogActor.isOnStage() = stage != null
    private fun <T> RandomUtil.randomItem(items: List<T>) = pick(items)
    private fun <T> RandomUtil.randomOf(vararg items: T) = pick(items)
    private fun RandomUtil.randomIn(r: FloatInterval) = range(r.start, r.end)

    /** The level the dog comes back in on: the one it left (the road while it has none). */
    private val entryZone: WalkMap.Zone
        get() = if (dog.levelId == WalkMap.Zone.NONE) WalkMap.Zone.ROAD else dog.levelId

    /** Now and then (one idle in ten) the dog's walk leaves the screen instead of stopping on it. */
    private fun isSpecialWalk() = Random.nextFloat() < 0.1f

    /** A random x between the viewport's corners. */
    private fun getTargetX(): Float {
        val range = dog.getCornerPosition()
        return RandomUtil.range(range.start, range.end)
    }

    /**
     * Off the screen, the dog moves to [zone] and turns to [direction], so that it comes in from
     * beyond the viewport on the other side; then [then] runs.
     */
    private fun walkToZone(zone: WalkMap.Zone, direction: Int, then: () -> Unit) {
        dog.levelId = zone
        dog.direction = direction
        dog.worldX = dog.getOffViewportWorldX(ItemUtil.opposite(direction))
        then()
    }

    /** As walkToZone, keeping the dog's facing. */
    private fun goToZone(zone: WalkMap.Zone, then: () -> Unit) = walkToZone(zone, dog.direction, then)

    private fun goToPlace(zone: WalkMap.Zone) = goToZone(zone) { advance() }

    private fun computeWalkX(): Float {
        val worldXRange =  getDog().getWalkRange()
        // Starts 40 units ahead. For direction 2 the range start rises to x, otherwise the range
        // end drops to x. Example: range 0..1000 with x 300 and direction 2 becomes 300..1000.
        var x = getDog().getWorldX() + 40 * ItemUtil.sign(getDirection2())
        if (getDirection2() == 2) {
            if (x - worldXRange.start > 0) {
                worldXRange.start = x
            }
        } else if (worldXRange.end - x > 0) {
            worldXRange.end = x
        }
        x = RandomUtil.randomIn(worldXRange)
        return x
    }

    fun advance() {
        nextStep()
    }

    private fun nextStep() {
        // The next step picks a target anew.
        cachedAction = null
    }

    private var cachedAction: SceneRoot? = null

    private var pendingAction: SceneRoot? = null

    private fun finishWalk() {
        advance()
    }

    private fun walkToSpot(location: DogActor.BoneLocation) {
        runScript(ChestDigDog(location))
    }

    private fun setBoneMode() {
        getDog().setMouthItem(DogActor.MouthItem.BONE)
    }

    private fun walkToTree() {
        // The bone is fixed at x -470 in the tree zone, with the chest already found.
        val script = ChestDigDog(DogActor.BoneLocation(-470f, WalkMap.Zone.TREE))
        script.setChestFound(true)
        runScript(script)
    }

    private fun playIfIdle(action: Action) {
        if (action.cancelled) return
        runScript(PeeDog())
    }

    private fun findBench(): Person? {
        if (getPlace() == WalkMap.Zone.BENCH)
            return findBenchTarget()
        return null
    }

    private val helper = TargetFinder(this)

    private fun findBenchTarget(): TargetLevelAnimal? {
        // Music takes precedence over any human bench.
        if (getRunner().hasListeners("music_play")) return MusicBenchSeat(this)
        val targets = ArrayList<HumanBenchSeat>()
        for (human in Human.entries) {
            if (!getRunner().hasListeners(HumanActivities.idOf(human))) continue
            // wait a random 10 to 100 seconds since the last interaction
            val timeSinceLastInteraction = Clock.now() - getDog().getTimeStamp()
            // The 10 to 99 second threshold is redrawn for each human on each call.
            if (timeSinceLastInteraction <= Random.nextInt(10, 100) * 1000L) continue
            targets.add(HumanBenchSeat(human, this))
        }
        if (targets.isEmpty()) return null
        // A random one of the humans that qualify.
        return RandomUtil.randomOf(*targets.toTypedArray())
    }

    private fun createAction(): SceneRoot {
        if (isSpecialWalk()) {
            val action = FollowTarget(dog)
            return action
        }

        val x = getTargetX()
        val z = dog.levelId
        // On arrival the dog looks around in 70% of cases and turns around otherwise. The action
        // then finishes at once.
        val action = object : Person(x, z) {
            override fun createScript(): Action {
                return object : Action() {
                    override fun onEnter() {
                        if (Random.nextFloat() < 0.7f) {
                            this@DogPlayScript.runScript(LookAroundScript())
                        } else {
                            this@DogPlayScript.enqueueCommand(TurnCommand(ItemUtil.opposite(this@DogPlayScript.getDirection2())))
                        }
                        finish()
                    }
                }
            }
        }

        return action
    }

    override fun onEvent(o: Any?) {
        handleBewareRoad(o as EventBus.Event)
    }

    fun handleBewareRoad(event: EventBus.Event) {
        if (isDebugLogging() || getActor().isTraceEnabled()) {
            debug("===" + getOwner().getName() + ".onEvent(" + event.name + ')');
        }
        val name = event.name
        if (name != "beware_road") return;
    }

    fun setPendingAction(action: SceneRoot?) {
        pendingAction = action
    }

    /** Once this script runs, the dog takes [role]: it is put on the role's place and runs its script. */
    fun setRole(role: Person) = setPendingAction(role)

    /** The dog stays where it is, in its pose, instead of going its own way. */
    fun idle() = holdPose(dog.pose)

    /** The dog takes [pose] and holds it instead of going its own way. */
    fun holdPose(pose: CatPose) {
        heldPose = pose
    }

    /** [callback] runs once this script has ended. */
    fun onFinish(callback: () -> Unit) {
        onFinishSignal.add<Any?> { callback() }
    }


    fun enterScene() {
        // Stopped only when the person is not yet on stage.
        if (!dog.isOnStage()) {
            stopActor()
        }
        dog.setVisible(true)
        // Spawned once, when the dog first comes in.
        if (!dog.isHidden) dog.activate()
        dog.setDirection(if (!getRandom().nextBoolean()) 2 else 1)
        dog.levelId = entryZone
        // Any bench listener moves the start from the entry zone to the bench.
        if (getRunner().hasListeners("music_play") || getRunner().hasListeners("grandpa_bench") || getRunner().hasListeners("grandma_bench"))
            dog.setZone(WalkMap.Zone.BENCH)
        // Placed off the viewport on the side opposite its facing.
        dog.setWorldX(dog.getOffViewportWorldX(ItemUtil.opposite(dog.getDirection())));
    }

    companion object {
        private val targetTypes = listOf(WalkMap.Zone.ROAD, WalkMap.Zone.TREE, WalkMap.Zone.BACKYARD)

        /** Every level the dog walks on. */
        private val allPlaces = targetTypes + WalkMap.Zone.BENCH


    }


}
