package app.village

import animal.script.CatPose
import animal.script.DirectionAction
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import animal.script.TargetFinder
import animal.script.TargetLevelAnimal
import app.scene.walk.WalkMap
import events.EventBus
import bus.HumanActivities
import util.ItemUtil
import app.cats.GrandpaFeedActivity
import kotlin.math.sign
import kotlin.random.Random
import movement.RunScript
import rs.core.debug
import time.Clock
import movement.DelayAction
import script.Action
import util.RandomUtil
import village.ActorTarget
import village.Human
import village.Person
import village.SceneRoot
import village.ScriptSpineActor
import yo.nativeland.village.ActivityResult

/**
 * The dog's own script: it wanders its levels, digs up and buries bones, pees, rests at the bench
 * and takes part in grandpa's scenes. The body given at construction runs when it starts, unless
 * a role was set (setRole); the role's script runs then instead.
 */
class DogPlayScript(private val onDone: ((DogPlayScript)->Unit)? = null): DogBase(), EventBus.EventListener {
    /** The pose the dog holds instead of going its own way (idle, holdPose), or null. */
    private var heldPose: CatPose? = null

    override fun onActivity(activityId: String): ActivityResult {
        // A busy dog rejects everything. The listed ids stop all current work and start the
        // approach. Every other id returns PASS.
        if (dog.hasActivity()) return ActivityResult.REJECT
        if (activityId == "play_dog_stick" || activityId == "dog_eats_sausage" || activityId == "dog_eats_sugar") {
            controller.clear()
            startPlay(activityId)
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    private fun startPlay(id: String) {
        dog.setGoingActivity(id)
        // Throws ClassCastException unless grandpa's current scene is a GrandpaFeedActivity.
        val activity: GrandpaFeedActivity = landscapeContext.grandpa.scene as GrandpaFeedActivity
        val gv = activity.variant
        val personDirection = ItemUtil.sign(gv).toInt()
        val target = activity.ApproachWalk()
        target.setDirection(ItemUtil.opposite(gv))
        target.setUseDirection(true)
        target.setExact(true)
        val x = dog.worldX
        val cx = activity.frameOffsetX
        val targetX = cx + 150 * personDirection
        // Truncation to Int gives sign 0 for a gap under one unit, which also counts as a
        // mismatch.
        val dogDirection = (x - targetX).toInt().sign
        // Example: with anchor 1000 and person direction 1, the target is 1150. A dog at 900 gives
        // sign -1, so the target moves to 1200 at the dog's own depth.
        if (dogDirection != personDirection) {
            target.setWorldX(activity.frameOffsetX + 200 * personDirection)
            target.setTargetZ(dog.worldZ)
        }
        val command = RunScript(GoToTargetScript(target))
        enqueueCommand(command)
    }

    override fun onSetup() {
        runner.subscribe("beware_road", this)
    }

    override fun onEnter() {
        runner.unsubscribe("beware_road", this)
        // With no pending action, only the done callback runs. A pending action together with a
        // callback fails the check and throws IllegalStateException.
        val action = pendingAction
        if (action == null) {
            onDone?.invoke(this)
            return
        }
        check(onDone==null)
        stopActor()

        action.attach(actor)

        // A person target provides its own script to run.
        if (action is Person) {
            val script = action.createScript() as ScriptSpineActor
            script.flags = flags
            runScript(script)
        }
    }

    override fun onLeave() {
        // Leaving hides the person and drops the cached action before picking the next walk.
        actor.isVisible = false
        cachedAction = null
        chooseTarget()
    }

    private fun chooseTarget() {
        if (dog.mouthItem == DogActor.MouthItem.BONE) {
            // The current area is removed only if it is one of the three listed zones.
            val places = targetTypes.toMutableList()
            places.remove(dog.levelId)
            goToPlace(RandomUtil.pick(places))
        } else if (dog.mouthItem == DogActor.MouthItem.SAUSAGE) {
            val places = allPlaces.toMutableList()
            places.remove(dog.levelId)
            goToPlace(RandomUtil.pick(places))
        } else {
            // There is a 10% chance to go for the bone. A known location leads to digging there,
            // otherwise the dog picks the bone up at the road. A 1% tree walk applies only to the
            // remaining 90%, so about 0.9% overall.
            if (Random.nextFloat() < 0.1f) {
                val location = dog.bone
                if (location != null) {
                    goToZone(location.levelId) { walkToSpot(location) }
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
        val direction = actor.direction
        // In 10% of cases the dog walks against the person's facing.
        val walkDirection = if (Random.nextFloat() < 0.1f) ItemUtil.opposite(actor.direction) else direction
        walkToZone(zone, walkDirection) { finishWalk() }
    }

    override fun onUpdate() {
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

        if (dog.mouthItem == DogActor.MouthItem.BONE) {
            val bounds1 = dog.getCornerPosition()
            // Exits when the dog is past the viewport centre in the direction it faces. Example:
            // direction sign +1, centre 500 and x 600 give 100, so it exits.
            if (ItemUtil.sign(dog.direction) * (dog.worldX - bounds1.center) > 0) {
                runScript(ScriptDog.ExitScript())
                return
            }
            val x = computeWalkX()
            runScript(GoToTargetScript(SceneRoot(x, dog.levelId)))
            runScript(DigBoneEndDog())
            return
        }

        if (dog.mouthItem == DogActor.MouthItem.SAUSAGE) {
            // Walks 100 to 200 units ahead, then eats.
            val f = 100 + 100 * Random.nextFloat()
            val wx = dog.worldX + f * ItemUtil.sign(dog.direction)
            runScript(GoToTargetScript(SceneRoot(wx, dog.levelId)))
            runScript(GrandpaEatScript())
            return
        }

        val benchTarget = findBench();
        // A ready bench wins over any cached target, which is then dropped.
        if (benchTarget != null && benchTarget.isAvailable()) {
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
        runScript(GoToTargetScript(target)) { action: Action ->
            playIfIdle(action)
        }
    }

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
        val worldXRange =  dog.getCornerPosition()
        // Starts 40 units ahead. For direction 2 the range start rises to x, otherwise the range
        // end drops to x. Example: range 0..1000 with x 300 and direction 2 becomes 300..1000.
        var x = dog.worldX + 40 * ItemUtil.sign(direction2)
        if (direction2 == 2) {
            if (x - worldXRange.start > 0) {
                worldXRange.start = x
            }
        } else if (worldXRange.end - x > 0) {
            worldXRange.end = x
        }
        x = RandomUtil.range(worldXRange.start, worldXRange.end)
        return x
    }

    fun advance() {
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
        dog.mouthItem = DogActor.MouthItem.BONE
    }

    private fun walkToTree() {
        // The bone is fixed at x -470 in the tree zone, with the chest already found.
        val script = ChestDigDog(DogActor.BoneLocation(-470f, WalkMap.Zone.TREE))
        script.setChestFound(true)
        runScript(script)
    }

    private fun playIfIdle(action: Action) {
        if (action.isCancelled) return
        runScript(PeeDog())
    }

    private fun findBench(): Person? {
        if (dog.levelId == WalkMap.Zone.BENCH)
            return findBenchTarget()
        return null
    }

    private val helper = TargetFinder(this)

    private fun findBenchTarget(): TargetLevelAnimal? {
        // Music takes precedence over any human bench.
        if (runner.hasListeners("music_play")) return MusicBenchSeat(this)
        val targets = ArrayList<HumanBenchSeat>()
        for (human in Human.entries) {
            if (!runner.hasListeners(HumanActivities.idOf(human))) continue
            // wait a random 10 to 100 seconds since the last interaction
            val timeSinceLastInteraction = Clock.now() - dog.timeStamp
            // The 10 to 99 second threshold is redrawn for each human on each call.
            if (timeSinceLastInteraction <= Random.nextInt(10, 100) * 1000L) continue
            targets.add(HumanBenchSeat(human, this))
            if (targets.isEmpty()) continue
            // Returns on the first human that qualifies.
            return RandomUtil.pick(targets)
        }
        return null
    }

    private fun createAction(): SceneRoot {
        if (isSpecialWalk()) {
            val action = ActorTarget(dog)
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
                            this@DogPlayScript.enqueueCommand(DirectionAction(ItemUtil.opposite(this@DogPlayScript.direction2)))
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
        if (isDebugLogging || actor.trace != null) {
            debug("===" + actor.name + ".onEvent(" + event.type + ')');
        }
        val name = event.type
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
        if (!actor.isHidden) {
            stopActor()
        }
        actor.isVisible = true
        actor.direction = if (!random.nextBoolean()) 2 else 1
        dog.levelId = entryZone
        // Any bench listener moves the start from the entry zone to the bench.
        if (runner.hasListeners("music_play") || runner.hasListeners("grandpa_bench") || runner.hasListeners("grandma_bench"))
            dog.levelId = WalkMap.Zone.BENCH
        // Placed off the viewport on the side opposite its facing.
        actor.worldX = actor.getOffViewportWorldX(ItemUtil.opposite(actor.direction));
    }

    companion object {
        private val targetTypes = listOf(WalkMap.Zone.ROAD, WalkMap.Zone.TREE, WalkMap.Zone.BACKYARD)

        /** Every level the dog walks on. */
        private val allPlaces = targetTypes + WalkMap.Zone.BENCH


    }


}
