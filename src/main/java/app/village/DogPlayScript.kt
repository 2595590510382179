package app.village

import action.Action
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import animal.script.TargetFinder
import animal.script.TargetLevelAnimal
import app.scene.walk.WalkMap
import bus.EventBus
import bus.HumanActivities
import geom.ItemUtil
import app.cats.GrandpaFeedActivity
import kotlin.math.sign
import kotlin.random.Random
import movement.RunScript
import rs.core.debug
import time.Clock
import util.RandomUtil
import village.ActivityAnswer
import village.FollowTarget
import village.Human
import village.Person
import village.SceneRoot
import village.ScriptSpineActor

class DogPlayScript(private val onDone: ((DogPlayScript)->Unit)? = null): DogBase(), EventBus.EventListener {
    init {
        setAutoRelease(false)
    }

    protected override fun canStartActivity(activityId: String): ActivityAnswer {
        // A busy dog rejects everything. The listed ids stop all current work and start the
        // approach. Every other id returns PASS.
        if (getDog().isBusy()) return ActivityAnswer.REJECT
        if (activityId == "play_dog_stick" || activityId == "dog_eats_sausage" || activityId == "dog_eats_sausage") {
            stopAll()
            startPlay(activityId)
            return ActivityAnswer.ACCEPT
        }
        return ActivityAnswer.PASS
    }

    private fun startPlay(id: String) {
        getDog().setGoingActivity(id)
        // Throws ClassCastException unless the current interaction is a GrandpaFeedActivity.
        val activity: GrandpaFeedActivity = getVillage().getInteractions().getCurrent() as GrandpaFeedActivity
        val gv = activity.getVariant()
        val personDirection = ItemUtil.sign(gv)
        val target = activity.DogTarget()
        target.setDirection(ItemUtil.opposite(gv))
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
            val script = action.getScript(getPerson()) as ScriptSpineActor
            script.setFlags(getFlags())
            runScript(script)
        }
    }

    override fun onLeave() {
        // Leaving hides the person and drops the cached action before picking the next walk.
        getPerson().setVisible(false)
        cachedAction = null
        chooseTarget()
    }

    private fun chooseTarget() {
        if (getDog().getMouthItem() == DogActor.MouthItem.BONE) {
            // The current area is removed only if it is one of the three listed zones.
            val places = targetTypes.toMutableList()
            places.remove(getDog().getArea())
            goToPlace(RandomUtil.randomItem(places))
        } else if (getDog().getMouthItem() == DogActor.MouthItem.SAUSAGE) {
            val places = getLevel().getPlaces().toMutableList()
            places.remove(getDog().getArea())
            goToPlace(RandomUtil.randomItem(places))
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
        val zone = getLevel().getEntry().getZone()
        val direction = getPerson().getDirection()
        // In 10% of cases the dog walks against the person's facing.
        val walkDirection = if (Random.nextFloat() < 0.1f) ItemUtil.opposite(getPerson().getDirection()) else direction
        walkToZone(zone, walkDirection) { finishWalk() }
    }

    override fun onIdle() {
        if (isSpecialWalk()) {
            runScript(ScriptDog.ExitScript())
            return
        }

        if (getDog().getMouthItem() == DogActor.MouthItem.BONE) {
            val bounds1 = getDog().getViewportWorldXRange()
            // Exits when the dog is past the viewport centre in the direction it faces. Example:
            // direction sign +1, centre 500 and x 600 give 100, so it exits.
            if (ItemUtil.sign(getDog().getDirection()) * (getDog().getWorldX() - bounds1.center) > 0) {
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
            if (targets.isEmpty()) continue
            // Returns on the first human that qualifies.
            return RandomUtil.randomOf(*targets.toTypedArray())
        }
        return null
    }

    private fun createAction(): SceneRoot {
        if (isSpecialWalk()) {
            val action = FollowTarget(getPerson())
            return action
        }

        val x = getTargetX()
        val z = getTargetZone().getZone()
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


    fun enterScene() {
        // Stopped only when the person is not yet on stage.
        if (!getPerson().isOnStage()) {
            stopActor()
        }
        getPerson().setVisible(true)
        getPerson().setDirection(if (!getRandom().nextBoolean()) 2 else 1)
        getPerson().setZone(getLevel().getEntry().getZone())
        // Any bench listener moves the start from the entry zone to the bench.
        if (getRunner().hasListeners("music_play") || getRunner().hasListeners("grandpa_bench") || getRunner().hasListeners("grandma_bench"))
            getPerson().setZone(WalkMap.Zone.BENCH)
        // Placed off the viewport on the side opposite its facing.
        getPerson().setWorldX(getPerson().getOffViewportWorldX(ItemUtil.opposite(getPerson().getDirection())));
    }

    companion object {
        private val targetTypes = listOf(WalkMap.Zone.ROAD, WalkMap.Zone.TREE, WalkMap.Zone.BACKYARD)


    }


}
