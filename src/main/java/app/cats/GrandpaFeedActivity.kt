/*
 * An abstract grandpa-and-dog feeding scene. chooseVariant (or prepare) randomly draws the side
 * (variant 1 or 2), a hungry flag and the round count. attach marks both actors as going to
 * activityId and gives the dog a DogPlayScript with the IdleStateFactory role. Grandpa's role,
 * GoToBehaviorFactory, walks him to the dog's anchor and joins him to the scene; subclasses then
 * queue each side's steps with the protected helpers, and the branch each step takes comes from
 * state. Every position comes from surfaceType and variant through offsetFrame, and every prop
 * made by createProp is removed again in dispose.
 */
package app.cats

import animal.script.AnimalBase
import animal.script.CatPose
import animal.script.GoToTargetScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.scene.walk.ContextBinder
import app.scene.walk.WalkMap
import script.Action
import app.village.DogActor
import app.village.DogBase
import app.village.DogPose
import app.village.DogPlayScript
import app.actor.SpineActor
import script.ScriptWrapper
import util.ItemUtil.sign as directionSign
import util.ItemUtil.opposite as flip
import geom.Vector2
import movement.IdleScript as IdleAnimation
import kotlin.random.Random
import yo.nativeland.village.map.VillageLevel
import movement.AnimationAction
import movement.EndAction
import movement.ExitAction
import movement.AttachmentCommand as MouthItemAction
import movement.MoveBehavior
import movement.ScriptAction
import movement.ShowAction
import movement.SyncAction
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.AnimationData
import util.WeightedRandom
import village.ActorTarget
import village.Person
import navigation.NavGraph
import rs.lib.mp.pixi.DisplayObject
import village.SceneRoot
import village.SceneRootImpl
import village.ScriptSpineActor
import village.SpineAnimator
import village.VillageLandscape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * activityId is checked against both actors by the role scripts, which stop or exit as soon as
 * either actor is no longer in this activity.
 */
abstract class GrandpaFeedActivity(
    val activityId: String,
    val grandpa: GrandpaActor,
    val dog: DogActor,
) : VillageBaseScene(grandpa, dog) {

    /**
     * Selects the branch in addGrandpaFeed and addDogFeed: FEED gives the pet sequence, SAUSAGE
     * the sausage turn and sosiskis, and SAUSAGE_PACK the dog win and sosiskis2.
     */
    protected enum class FeedState {
        FEED,
        SAUSAGE,
        SAUSAGE_PACK,
    }

    /**
     * The x distance of the dog's ApproachWalk target from the anchor, on the variant's side;
     * setReach and setDistance both write it, so the last call wins, and at 0 the dog aims at the
     * anchor x itself.
     */
    var scale = 0f
    protected var isBusy = false

    /**
     * Drawn at 50% by chooseVariant; when true, grandpa plays the asking-stick step first and the
     * dog side waits one second before eating.
     */
    private var hungry = false
    /**
     * Only ever 1 or 2 (from chooseVariant); it is used as a direction and also picks the nav
     * frame in offsetFrame.
     */
    var variant = 1
        private set
    protected var state = FeedState.FEED

    /**
     * Holds every prop made by createProp, so dispose can detach all of them.
     */
    private val props = ArrayList<LandscapeActor>()
    /**
     * Built by a property initializer, so createProp runs during construction; props must be
     * declared above this line, or props.add would run on a list that is not yet initialized.
     */
    private val shadow = createProp("sausage_shadow")

    /** Rounds of the scene, drawn by prepare. */
    private var roundCount = 4
    /**
     * A one-shot flag: setApproach sets it, and takeApproach returns it and clears it.
     */
    private var approach = false
    /**
     * Null until setSpot is called, in which case queueGrandpaLeave falls back to anchor().
     */
    private var spot: SceneRoot? = null

    /**
     * Hides the sausage shadow and detaches each prop from its parent; props still in no parent
     * are skipped by the null check.
     */
    override fun dispose() {
        super.dispose()
        shadow.isVisible = false
        for (prop in props) prop.parent?.removeChild(prop)
    }

    /**
     * Finishing also disposes, so the props leave the display tree when the scene ends.
     */
    override fun finish() {
        super.finish()
        dispose()
    }

    /**
     * A prop of the scene (a shadow, a stick) named [name]: a hidden landscape actor beside the
     * dog, removed again by dispose.
     */
    protected fun createProp(name: String): LandscapeActor {
        // The prop joins the dog's parent only if the dog has one; either way it is tracked in
        // props.
        val prop = LandscapeActor(dog.landscapeView, DisplayObject().also { it.name = name })
        prop.name = name
        prop.isVisible = false
        dog.parent?.addChild(prop)
        props.add(prop)
        return prop
    }

    private fun getPath(): NavGraph = arena.navGraph

    private fun getSpots() = contextBinder

    /**
     * Throws ClassCastException if the dog's landscape is not a VillageLandscape.
     */
    private fun getLandscape() = dog.landscape as VillageLandscape

    // The arena's names for the variant, the anchor x and the surface.
    val direction: Int
        get() = variant
    val centerX: Float
        get() = frameOffsetX
    val zone: WalkMap.Zone
        get() = surfaceType

    // The dog play script's names for the variant, the dog's approach target and the anchor x.
    @JvmName("variantOf") fun getVariant() = variant
    /**
     * Builds a new ApproachWalk on each call, so it reads the current variant and scale.
     */
    fun DogTarget() = ApproachWalk()
    fun getAnchorX() = frameOffsetX

    // The feed scenes' own names for the scene's members.
    fun setReach(reach: Float) { scale = reach }
    fun setDistance(distance: Float) { scale = distance }
    @JvmName("putState") protected fun setState(value: FeedState) { state = value }
    protected fun playDogSide(s: ScriptSpineActor) = addDogFeed(s)
    protected fun playGrandpaSide(s: ScriptSpineActor) = addGrandpaFeed(s)
    protected fun baseX() = frameOffsetX
    protected fun baseZ() = groundZ
    protected fun direction() = variant

    /** The dog's anchor in the scene: where grandpa stands by it. */
    private fun DogActor.getAnchor(): SceneRoot = anchor()

    /** Where grandpa stands in the scene: the scene's path point, facing the variant's way. */
    private fun anchor(): SceneRoot = SceneRoot(frameOffsetX, surfaceType).also {
        // Grandpa's target z is groundZ, while the dog's ApproachWalk aims at groundZ - 1.
        it.setDirection(variant)
        it.setTargetZ(groundZ)
    }

    /** The actor's current animation on track 0 jumps to its end. */
    private fun SpineActor.completeAnimation() {
        // Does nothing when track 0 has no entry.
        val entry = trackEntries[0] ?: return
        entry.trackTime = entry.trackDuration
    }

    protected fun dogSpine(): DogActor = dog

    protected fun grandpaSpine(): GrandpaActor = grandpa

    /** The scene's last round has come (prepare draws 4 to 8 rounds). */
    protected fun isLastRound(): Boolean = halfStep >= roundCount - 1

    /** The dog comes right up to grandpa ([ApproachWalk]) the next time it comes back to him. */
    protected fun setApproach(value: Boolean) {
        approach = value
    }

    /** Takes the approach asked for with setApproach, once. */
    protected fun takeApproach(): Boolean = approach.also { approach = false }

    /** Where grandpa goes when he leaves the scene; his own spot in the scene until set. */
    protected fun setSpot(value: SceneRoot) {
        spot = value
    }

    /** Grandpa's home: beyond the viewport on the variant's side. */
    protected fun homeSpot(): SceneRoot = SceneRoot(grandpa.getOffViewportWorldX(variant), surfaceType)

    /** Grandpa's start: he whistles for the dog and waits for it. */
    protected fun queueGrandpaStart(s: ScriptSpineActor) {
        // A hidden-then-whistle step, followed by a SyncAction before the next queued step.
        playWhistle(s)
        s.enqueueCommand(SyncAction())
    }

    /** The dog's start: it comes up to grandpa and meets him. */
    protected fun queueDogStart(s: DogBase) {
        addDogApproach(s)
        s.enqueueCommand(SyncAction())
    }

    /** Grandpa leaves for his spot. */
    protected fun queueGrandpaLeave(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        // Goes to the spot from setSpot if one was given, else to the scene anchor.
        s.runScript(Action.Target(spot ?: anchor()))
    }

    /** The dog runs off the screen. */
    protected fun queueDogLeave(s: DogBase) {
        s.enqueueCommand(SyncAction())
        // A GoToTargetScript aimed at an ActorTarget of the dog, with the run motion.
        val run = GoToTargetScript(ActorTarget(dog))
        run.setMotion("run")
        s.runScript(run)
    }

    /** The side's actor leaves the scene's activity and the side ends. */
    protected fun queueEnd(s: ScriptSpineActor) {
        // finishActivity runs in a callback; finishScene then queues the closing steps.
        s.addCallbackNow { s.actor.finishActivity() }
        finishScene(s)
    }

    protected fun addGrandpaFeed(s: ScriptSpineActor) {
        // FEED runs the pet sequence; the other two states run between two callbacks that set the
        // dog's z to groundZ + 1 and then back to groundZ.
        if (state == FeedState.FEED) {
            playFeedSequence(s)
        } else {
            s.addCallbackNow { dog.worldZ = groundZ + 1f }
            if (state == FeedState.SAUSAGE) {
                playSausageTurn(s)
            } else {
                playDogWin(s)
            }
            s.addCallbackNow { dog.worldZ = groundZ }
        }
    }

    /**
     * doFinish runs first; the delayed walk is queued only when bit 0 of the script flags is
     * clear, and when it is set the walk is left out entirely.
     */
    protected fun addDogApproach(s: DogBase) {
        s.doFinish()
        s.run {
            if ((getFlags() and 1u) == 0u) {
                s.addDelay(1000)
                // With bit 0 clear the dog waits 1000 ms, stands, plays walk, and then heads for
                // the ApproachWalk point.
                s.startRunning(CatPose.STAND)
                s.enqueueCommand(AnimationAction("walk"))
                pushScript(GoToTargetScript(ApproachWalk()))
            }
        }
    }

    private fun playAskingStick(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.addPlayAnimation("grandpa/stick_play/asking")
    }

    /**
     * Order: optional asking stick, the big-sausage handover, then the dog drops to groundZ - 1
     * and grandpa plays pet_1.
     */
    private fun playFeedSequence(s: ScriptSpineActor) {
        if (hungry) playAskingStick(s)
        scheduleFinish(s)
        s.enqueueCommand(SyncAction())
        s.addCallbackNow { dog.worldZ = groundZ - 1f }
        s.addPlayAnimation("human/pet/pet_1")
    }

    /**
     * After the turn animation, a callback gives grandpa the mouth "sosiska" attachment and the
     * dog a sausage mouth item, flips the dog, clears its track-0 name and runs a run-motion
     * GoToTargetScript on the dog from s.
     */
    private fun playSausageTurn(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.addAnimation("grandpa/eat/one_sosiska_turn")
        s.addCallbackNow {
            s.queueCommand(MouthItemAction("mouth", "sosiska"))
            dog.setMouthItem(DogActor.MouthItem.SAUSAGE)
            dog.direction = flip(dog.direction)
            dog.trackNames[0] = ""
            val script = GoToTargetScript(ActorTarget(dog))
            script.setMotion("run")
            s.runScript(script)
        }
    }

    /**
     * The callback flips the dog, shifts its worldX 180 units toward the new direction (sign -1
     * takes x 400 to 220), and then moves it off the viewport on that side at its current z.
     */
    private fun playDogWin(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.addAnimation("grandpa/eat/dog_win")
        s.addCallbackNow {
            dog.direction = flip(dog.direction)
            dog.trackNames[0] = ""
            dog.worldX += directionSign(dog.direction) * 180f
            s.queueCommand(SausageChainMove(dog, Vector2(
                dog.getOffViewportWorldX(dog.direction),
                dog.worldZ
            )))
        }
    }

    /**
     * The start animation runs, then the dog's mouth is hidden, and then the end animation runs,
     * calling updateSausageEating on each of its updates.
     */
    private fun scheduleFinish(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(AnimationAction("grandpa/eat/big_sausage_start"))
        s.addCallbackNow { dog.setMouthVisible(false) }
        AnimationAction("grandpa/eat/big_sausage_end").let {
            it.setOnUpdate { updateSausageEating(s, this) }
            s.enqueueCommand(it)
        }
    }

    // The sausage passes from grandpa to the dog at frame 20 of the animation.
    private fun updateSausageEating(s: ScriptSpineActor, b: GrandpaFeedActivity) {
        // Reads track 0 in frames at 30 per second, truncated: trackTime 0.65 gives frame 19
        // (shadow shown, mouth hidden), and 0.7 gives 21 (mouth shown). checkNotNull throws
        // IllegalStateException when track 0 is empty.
        val entry: SpineTrackEntry = checkNotNull(s.getActor().getTrackEntries()[0])
        val frame = (entry.trackTime * 30).toInt()
        b.shadow.isVisible = frame < 20
        b.dog.setMouthVisible(frame >= 20)
    }

    /**
     * Only a SyncAction and a one-second delay.
     */
    private fun runOffScreen(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.addDelay(1000)
    }

    private fun playDogSausageEat(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.addAnimation("dog/eat/sosiska")
        s.addCallbackNow {
            // The shadow sits at grandpa's xz plus (sign × 75, 15); grandpa at (100, 40) with sign
            // +1 gives (175, 55).
            shadow.worldPositionXZ = grandpa.worldPositionXZ.add(
                Vector2(
                    directionSign(variant) * SAUSAGE_SIZE.toArray()[0],
                    SAUSAGE_SIZE.toArray()[1],
                )
            )
            shadow.isVisible = true
        }
        s.enqueueCommand(ShowAction(false))
    }

    private fun playDogFeed(s: ScriptSpineActor) {
        // A hungry dog waits one second before the eat step.
        if (hungry) runOffScreen(s)
        playDogSausageEat(s)
        s.enqueueCommand(SyncAction())
        s.addAnimation("dog/stick_play/pet_1")
    }

    private fun playSosiskisEat(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(ShowAction(false))
        s.addAnimation("dog/eat/sosiskis")
    }

    private fun playSosiskis2Eat(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(ShowAction(false))
        s.addAnimation("dog/eat/sosiskis2")
    }

    /**
     * The else branch covers SAUSAGE_PACK.
     */
    protected fun addDogFeed(s: ScriptSpineActor) {
        when (state) {
            FeedState.FEED -> playDogFeed(s)
            FeedState.SAUSAGE -> playSosiskisEat(s)
            else -> playSosiskis2Eat(s)
        }
    }

    protected fun playWhistle(s: ScriptSpineActor) {
        s.enqueueCommand(ShowAction(false))
        // The actor is hidden first, and the whistle is queued only when bit 0 of the flags is
        // clear.
        if ((s.getFlags() and 1u) == 0u) {
            s.enqueueCommand(WhistleAnimation("dog/whistle"))
        }
    }

    protected fun finishScene(s: ScriptSpineActor) {
        s.enqueueCommand(SyncAction())
        // Only an actor named "grandpa" is hidden here; getCharacter returns the actor itself.
        if (s.getCharacter().name == "grandpa") s.enqueueCommand(ShowAction(false))
        // Called directly, not queued, so the tracks are cleared when finishScene is called,
        // before the queued steps play.
        s.getActor().resetTracks()
        s.enqueueCommand(EndAction())
    }

    /**
     * A spine animation action that plays the double whistle at volume 1.5 whenever the animation
     * fires its "snd" event.
     */
    class WhistleAnimation(
        animName: String
    ): AnimationAction(animName) {

        init {
            setEventListener(this::playWhistleSound)
        }

        private fun playWhistleSound(name: String) {
            if (name == "snd") {
                getOwner().getSoundPlayer().play(
                    "village/whistle_double.ogg", volume = 1.5f
                )
            }
        }
    }

    /** The dog's role in the scene (the arena's name for it). */
    fun DogRole(): Person = IdleStateFactory()

    /** Grandpa's role in the scene (the arena's name for it). */
    fun GrandpaRole(): Person = GoToBehaviorFactory()

    /**
     * The dog's role script. It stops at start if either actor has left the activity, and it idles
     * while grandpa's current activity is another one. On dispose it resets the dog's activity.
     */
    inner class IdleStateFactory: Person() {
        override fun createScript(): Action {
            return object : DogBase() {
                override fun doStart() {
                    if (!grandpa.isActivity(activityId) || !getDog().isActivity(activityId)) {
                        finishBehavior()
                        return
                    }
                    if (grandpa.getCurrentActivity() != activityId) {
                        queueAction(IdleAnimation())
                    }
                }

                override fun doDispose() {
                    getDog().resetActivity()
                }

                override fun doFinish() {
                    // With bit 0 set, the dog is activated unless hidden, seated, attached at the
                    // ApproachWalk point and snapped to the end of its animation; otherwise a sit
                    // pose is queued and then completed.
                    if ((getFlags() and 1u) != 0u) {
                        // The dog that the arena reset comes on stage (spawns) where it is put.
                        if (!getDog().isHidden) getDog().activate()
                        getDog().setPose(CatPose.SIT)
                        ApproachWalk().attach(getDog())
                        getDog().completeAnimation()
                    } else {
                        enqueueCommand(DogPose(CatPose.SIT))
                        addCallbackNow { getDog().completeAnimation() }
                    }
                }
            }
        }
    }

    /**
     * Target x is the nav point x at offsetFrame plus sign(variant) × scale; point x 500, scale 60
     * and sign +1 give 560. The dog faces against the variant, runs, stops exactly and aims at
     * groundZ - 1.
     */
    inner class ApproachWalk : SceneRoot(
        getLandscape().getPath().getPoint(offsetFrame).getPosition().toArray()[0] + directionSign(variant) * scale,
        surfaceType,
    ) {

        init {
            setDirection(flip(variant))
            setRun(true)
            setExact(true)
            setTargetZ(groundZ - 1f)
        }
    }

    /**
     * Grandpa's role starts on the offsetFrame nav point, and its z is groundZ minus that point's
     * second coordinate; the direction is the variant and the motion is a run.
     */
    inner class GoToBehaviorFactory: Person() {

        init {
            setFrame(offsetFrame)
            setZ(
                groundZ - getLandscape().getPath().getPoint(getFrame()).getPosition().toArray()[1]
            )
            setDirection(variant)
            setRun(true)
        }

        override fun createScript() = GoBehavior()

        inner class GoBehavior: GrandpaBaseScene("go") {
            override fun onUpdate() {
                // If either actor has left the activity, grandpa runs to a default SceneRootImpl
                // and exits.
                if (!getGrandpa().isActivity(activityId) || !dog.isActivity(activityId)) {
                    val exitWalk: SceneRoot = SceneRootImpl()
                    exitWalk.setRun(true)
                    pushScript(ScriptWrapper(exitWalk))
                    enqueueCommand(ExitAction())
                    return
                }
                // A dog already in this activity makes grandpa scratch his head; otherwise he
                // walks to the dog's anchor and then sets his interaction to this scene.
                if (dog.getActivity() == activityId) {
                    addAnimation("mini_scene/scratch_head")
                } else {
                    pushScript(Action.Target(dog.getAnchor()))
                    addCallbackNow { joinActivity(this@GrandpaFeedActivity) }
                }
            }

            override fun onStop() {
                // Snaps grandpa's track-0 animation to its end when the script stops.
                getGrandpa().completeAnimation()
            }

            override fun shouldSkipAnimation(baseAnim: String): Boolean = false
        }
    }

    val surfaceType: WalkMap.Zone
        get() = dog.getSurfaceType()

    /**
     * The nav frame per zone and variant: TREE with variant 2 gives 8 and with variant 1 gives 49;
     * any other zone gives 0.
     */
    protected val offsetFrame: Int
        get() {
            val zone = surfaceType
            if (zone === WalkMap.Zone.ROAD) {
                return if (variant == 2) 23 else 1
            } else if (zone === WalkMap.Zone.TREE) {
                return if (variant == 2) 8 else 49
            } else if (zone === WalkMap.Zone.BENCH) {
                return if (variant == 2) 45 else 25
            } else if (zone === WalkMap.Zone.BACKYARD) {
                return if (variant == 2) 11 else 30
            }
            return 0
        }

    /**
     * The x of the offsetFrame nav point, used as the scene anchor.
     */
    val frameOffsetX: Float
        get() = getPath().getPoint(offsetFrame).getPosition().toArray()[0]
    /**
     * The world z of the level found for the current surface zone.
     */
    val groundZ: Float
        get() = getSpots().getSpot(surfaceType).getGroundZ()

    val targetPoint: VillageLevel
        get() = getSpots().getSpot(surfaceType)

    /** Draws the scene (the arena's name for chooseVariant). */
    fun prepare() = chooseVariant()

    /** Where grandpa goes to start the scene: his role, made once after prepare. */
    val startPoint: Person by lazy { GrandpaRole() }

    /** Grandpa's way into the scene (the wander script's name for [startPoint]). */
    fun ApproachScript(): Person = startPoint

    /** Makes the scene grandpa's and the dog's: both head for it and the dog takes its role. */
    fun attach() {
        grandpa.setGoingActivity(activityId)
        grandpa.scene = this
        dog.setGoingActivity(activityId)
        dog.runScript(DogPlayScript().also { it.setRole(DogRole()) })
    }

    /**
     * Must run before startPoint is first read, because that lazy role fixes its frame and
     * direction from variant when it is built.
     */
    fun chooseVariant() {
        variant = if (Random.nextBoolean()) 1 else 2
        hungry = Random.nextFloat() < 0.5f
        // nextInt(4, 9) yields 4 to 8; with 6 rounds, isLastRound turns true from halfStep 5.
        roundCount = Random.nextInt(4, 9)
    }

    /**
     * All three weights are equal, so each state comes up about a third of the time.
     */
    protected fun pickRandomState(): FeedState {
        return WeightedRandom<FeedState>(
            0.5f to FeedState.FEED,
            0.5f to FeedState.SAUSAGE,
            0.5f to FeedState.SAUSAGE_PACK
        ).get()
    }

    /**
     * Moves the dog by an offset equal to dst minus the position of nav point 0. A looping
     * sausage_chain plays on track 3 while it runs, and when it ends, sausage_chain_off plays once
     * on the same track.
     */
    private class SausageChainMove(
        private val dog: DogActor,
        dst: Vector2,
    ) : MoveBehavior(0, MoveBehavior.MoveType.MOVE_OFFSET) {

        private var trackEntry: SpineTrackEntry? = null

        init {
            offset = dst - dog.villageLandscape.navGraph.getPoint(0).position
        }

        override fun begin() {
            dog.setBaseAnimation("run")
            trackEntry = getOwner().getAnimationController().play(
                3,
                AnimationData("run/tracks/sausage_chain", true)
            )
            super.begin()
        }

        override fun onFinish() {
            super.onFinish()
            dog.spine.state.setAnimation(3, "run/tracks/sausage_chain_off", false)
        }
    }

    companion object {
        /**
         * The shadow's offset from grandpa: x is mirrored by the variant's sign, and z is added as
         * is.
         */
        private val SAUSAGE_SIZE = Vector2(75f, 15f)
    }
}

// The feed scenes' own spellings of members of the scripts, actors and helpers they use.
private fun ScriptSpineActor.getFlags() = flags
private fun ScriptSpineActor.getActor() = actor
/**
 * Returns the same actor as getActor.
 */
private fun ScriptSpineActor.getCharacter() = actor
private fun ScriptSpineActor.getSoundPlayer() = sensor
private fun ScriptSpineActor.getAnimationController() = queue
private fun ScriptSpineActor.addAnimation(name: String) = addPlayAnimation(name)
private fun ScriptSpineActor.queueCommand(action: Action) = enqueueCommand(action)
private fun ScriptSpineActor.queueAction(action: Action) = enqueueCommand(action)
private fun ScriptSpineActor.pushScript(script: Action) = runScript(script)
private fun ScriptSpineActor.finishBehavior() = onScriptFinished()
/**
 * Joining just sets the script's interaction to the scene.
 */
private fun ScriptSpineActor.joinActivity(scene: ScriptPairSync) { interaction = scene }
private fun DogBase.startRunning(pose: CatPose) = setAnimationPose(pose)
private fun GrandpaBaseScene.getGrandpa() = grandpa
/**
 * Throws NullPointerException if the action has no script.
 */
private fun ScriptAction.getOwner() = script!!
private fun SpineActor.resetTracks() = clearTracks2()
private fun SpineActor.getCurrentActivity() = activity
private fun AnimalBase.setPose(pose: CatPose) { this.pose = pose }
private fun SpineAnimator.play(track: Int, data: AnimationData) = setAnimation(track, data)
private fun AnimationAction.setEventListener(listener: (String) -> Unit) = setEventCallback(listener)
private fun AnimationAction.setOnUpdate(listener: () -> Unit) = setUpdateListener(listener)
private fun Vector2.add(v: Vector2) = plus(v)
private fun VillageLandscape.getPath() = arena.navGraph
private fun NavGraph.Node.getPosition() = position
private fun ContextBinder.getSpot(zone: WalkMap.Zone) = findLevel(zone)
private fun VillageLevel.getGroundZ() = worldZ()
private fun Person.setFrame(spot: Int) = setSpotId(spot)
private fun Person.getFrame() = spotId
private fun Person.setZ(z: Float) = setWorldZ(z)
private fun <T> WeightedRandom<T>.get() = next()
