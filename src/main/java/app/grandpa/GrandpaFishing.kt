/*
 * Runs grandpa's fishing scene. onStart loads the sounds, swaps in the fisherman skeleton, walks
 * or places grandpa, and queues the first state. Each onUpdate then picks a random next action
 * (idle, sleep, fail or catch) until 180 s have passed, when it queues the walk home. The inner
 * ScriptAction classes play the animations, map Spine events to sounds and set the fish, trash and
 * glare attachments, with onStateChanged hiding those slots between states. The scene shares
 * currentFish, fishType, goldCaught and interactionRequested across states, and onEvent sets
 * interactionRequested when a CatFisher sends an interaction request.
 */
package app.grandpa

import events.EventBus

import cat.CatFisher

import config.AppConfig

import color.ColorTransforms as ColorTransform
import math.MathUtil

import movement.IdleScript
import movement.MoveBehavior
import movement.AnimationAction
import movement.ScriptAction
import movement.StopScript
import script.DelayActions
import yo.lib.mp.gl.landscape.context.computeColorTransform

import sound.SoundHandle

import util.Color as Rgba

import kotlin.random.Random
import app.actor.SpineActor
import village.ScriptSpineActor
import village.VillageArena
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaFishing : GrandpaBaseScene("grandpa_fishing"), EventBus.Listener<EventBus.Event> {
    private lateinit var soundFloat: SoundHandle
    private lateinit var soundFishBucket: SoundHandle
    /**
     * Holds the last alpha passed to setFishAlpha.
     */
    private var fishAlpha = 1f
    /**
     * Holds the last alpha passed to setBucketAlpha.
     */
    private var bucketAlpha = 1f

    /**
     * Set to a fish attachment name in FishingSuccessState.begin, and empty until the first catch.
     * Its update compares it with "gold_fish" to choose the glow path.
     */
    private var currentFish: String = ""

    /**
     * Comes from setFishType. onStart reads it, so it only changes the opening if it is set before
     * start. Later catches also read it.
     */
    private var fishType: String? = null
    /**
     * Makes sure a "goldenFish" scene forces the gold fish on the first catch only.
     */
    private var goldCaught = false
    /**
     * Set by onEvent and cleared by onUpdate, which uses it to keep grandpa asleep.
     */
    private var interactionRequested = false

    private lateinit var soundDrinkingCola: SoundHandle
    private lateinit var soundCan: SoundHandle

    override fun onStart() {
        // The state classes play these lateinit handles, so onStart must run before any state
        // begins, or Kotlin throws on the first access.
        soundFloat = landscapeContext.soundManager.loadSound("village/float.ogg").also { it.prepare() }
        soundFishBucket = landscapeContext.soundManager.loadSound("village/fish_bucket.ogg").also { it.prepare() }
        soundDrinkingCola = landscapeContext.soundManager.loadSound("village/drinking_cola.ogg").also { it.prepare() }
        soundCan = landscapeContext.soundManager.loadSound("village/can.ogg").also { it.prepare() }

        grandpa.direction = 2
        grandpa.skeleton = "fisherman"

        runner.post(ScriptActivity("fishing"))

        // Without flag 1 and without a golden fish, grandpa waits a random delay and walks to 3
        // and then to 18. Otherwise he is moved straight to offset 18.
        if (!hasFlag(1) && fishType != "goldenFish") {
            setRandomDelay()
            enqueueCommand(MoveBehavior(3, MoveBehavior.MoveType.MOVE))
            enqueueCommand(MoveBehavior(18, MoveBehavior.MoveType.MOVE))
        } else {
            moveToOffset(18)
        }

        // A golden-fish scene skips the cast and opens with the catch.
        if (fishType == "goldenFish") {
            enqueueCommand(FishingSuccessState())
        } else {
            enqueueCommand(StartFishingState())
        }
    }

    override fun onUpdate() {
        val totalAnimationTime = 180

        // elapsedSeconds is compared with 180, so three minutes in, fishing ends and the way home
        // is queued in place of another random action.
        if (elapsedSeconds > totalAnimationTime) {
            runner.enter("fishing")
            queueFishingStates()
            return
        }

        if (runner.isRunning("fishing_sleep")) {
            // While fishing_sleep is running, a pending interaction keeps grandpa asleep.
            // Otherwise each update has an 80% chance to keep sleeping and a 20% chance to wake.
            // The interaction is pending for one snore only.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                interactionRequested = false
                enqueueCommand(FishingSleepIdleState())
                return
            } else {
                // After waking, control falls through, so the same update also queues a new
                // action.
                handleSleepEnd()
            }
        }

        when {
            // Each branch draws a fresh number, so the odds chain: idle 0.5, sleep 0.5×0.3 = 0.15,
            // fail 0.5×0.7×0.3 = 0.105 (cola 0.0315, plain 0.0735), catch 0.5×0.7×0.7 = 0.245.
            Random.nextFloat() < 0.5f -> enqueueCommand(AnimationAction("fishing_idle"))
            Random.nextFloat() < 0.3f -> startFishingSleep()
            Random.nextFloat() < 0.3f -> {
                if (Random.nextFloat() < 0.3f) {
                    enqueueCommand(FishingFailState("fishing_fail_cola"))
                } else {
                    enqueueCommand(FishingFailState("fishing_fail"))
                }
            }

            else -> enqueueCommand(FishingSuccessState())
        }
    }

    /**
     * Plays one non-looping catch on track 0. For a gold fish, update also drives the fish, bucket
     * and ground glow frame by frame.
     */
    inner class FishingSuccessState : ScriptAction() {
        override val name: String = "fishingSuccess"

        override fun begin() {
            runner.post(ScriptActivity("fishing_success"))

            // A null entry throws, so the listener and the time jump below always have a track.
            val spineTrack = queue.addAnimation(0, "fishing_success", false, false) ?: throw IllegalStateException("Required value was null.")

            // fishNames includes "gold_fish", so a random catch can also take the glow path.
            currentFish = FishingLists.fishNames.random()

            val voiceSound = landscapeContext.soundManager.loadSound("village/fish_twitch_loop.ogg").also { it.prepare() }

           // "float" and "water_catch" share one splash sound. "bucket" plays louder, at volume 4.
           spineTrack.setListener { _, type, _, name ->
                if (type == SpineTrackEntry.EVENT) {
                    when(name) {
                        "float" -> sensor.play(soundFloat, volume = 2f)
                        "water_catch" -> sensor.play(soundFloat, volume = 2f)
                        "snd" -> sensor.play(voiceSound, volume = 2f)
                        "bucket" -> sensor.play(soundFishBucket, volume = 4f)
                    }
                }
            }

            if (fishType == "goldenFish" && !goldCaught) {
                currentFish = "gold_fish"
                goldCaught = true
                // A forced gold catch starts 110/30 ≈ 3.67 s into the track.
                spineTrack.trackTime = 110f / 30f
            }

            spineObject.setAttachment("fish", currentFish)

            // Only the gold fish shows the glare attachments. Any other fish empties both glare
            // slots.
            if (currentFish == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }

            setFishAlpha(1f)

            setFishAlpha(-1f)
        }

        override fun update(dt: Float) {
            if (currentFish == "gold_fish") {

                // Track-time split points: 293/30 ≈ 9.77 s and 449/30 ≈ 14.97 s.
                val firstPart: Float = 293f / 30f
                val secondPart: Float = 449f / 30f

                val track = actor.tracks[0] ?: throw IllegalStateException("Required value was null.")

                val appearTimeSeconds = 60f
                val appearSpeed = 0.5f

                val timeSinceAppear = elapsedSeconds
                // fadeProgress scales the alpha of every gold tint below, and of the ground glow.
                val fadeProgress = MathUtil.progress(timeSinceAppear, appearTimeSeconds, appearSpeed)

                val colorTransform = ColorTransform.copy(spineObject.requestColorTransform())

                // Lights the copy for this depth, using worldZ over the projection's pivotZ, under
                // "light".
                landscapeView.context.computeColorTransform(colorTransform, actor.worldZ / landscapeView.projection.pivotZ, "light")

                val cta = ColorTransform.tint(
                    colorTransform,
                    Rgba(1f, 1f, 1f, fadeProgress)
                )

                val trackTime = track.trackTime

                // Before ≈ 9.77 s the gold fish is on the hook slot and its glare shows at 0.75
                // alpha. From then on the fish shows in the bucket slot instead, and the bucket
                // glare ramps to at most 0.75 alpha.
                if (trackTime < firstPart) {

                    val alphaGold = ColorTransform.tint(
                        cta,
                        Rgba(1f, 1f, 1f, 0.75f)
                    )

                    spineObject.setSlotColorTransform("fish", cta, true)
                    spineObject.setSlotColorTransform("glare", alphaGold, true)
                    spineObject.setSlotColorTransform("glare_in_bucket",  ColorTransform.alpha(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket",  ColorTransform.alpha(-1f))

                } else {

                    val appearTime = MathUtil.fraction(
                        trackTime,
                        track.trackDuration,
                        firstPart
                    )

                    val waterGlow = ColorTransform.tint(
                        cta,
                        Rgba(1f, 1f, 1f, appearTime * 0.75f)

                    )

                    spineObject.setSlotColorTransform("fish_in_bucket", cta, true)
                    spineObject.setSlotColorTransform("glare",  ColorTransform.alpha(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket",  waterGlow, true)
                    setFishAlpha(-1f)
                }

                if (!AppConfig.reducedEffects) {

                    // The weight rises smoothly from 192/30 = 6.4 s to ≈ 14.97 s of track time.
                    val alphaFinal = MathUtil.smoothStep(192 / 30f, secondPart, trackTime)

                    val bottomGlow = spineObject.requestColorTransform()

                    // A warm yellow whose alpha is at most 0.5 × fadeProgress × alphaFinal.
                    val bottomGlowColor = Rgba(1f, 0.9f, 0.3f, fadeProgress * alphaFinal * 0.5f)

                    landscapeView.context.computeColorTransform(bottomGlow, actor.worldZ / landscapeView.projection.pivotZ, "ground")

                    // Adds the colour weighted by its alpha to the first three entries. At alpha
                    // 0.5 that adds 0.5, 0.45 and 0.15.
                    bottomGlow[0] += bottomGlowColor.toArray()[0] * bottomGlowColor.toArray()[3]
                    bottomGlow[1] += bottomGlowColor.toArray()[1] * bottomGlowColor.toArray()[3]
                    bottomGlow[2] += bottomGlowColor.toArray()[2] * bottomGlowColor.toArray()[3]
                    spineObject.applyColorTransform()
                }

            } else {
                spineObject.setSlotColorTransform("glare", ColorTransform.alpha(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.alpha(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.alpha(-1f))
            }

            // Both paths advance track 0 by dt.
            updateTrack(0, dt)
        }


        override fun onFinish() {
            super.onFinish()
            // Calls runner.enter("fishing_success") after the base finish runs.
            runner.enter("fishing_success")
        }
    }

    /**
     * Queued in this order: put the rod away, walk to 2, idle, pause 4 s, then stop the script.
     */
    private fun queueFishingStates() {
        enqueueCommand(StopFishingState())
        enqueueCommand(MoveBehavior(2, MoveBehavior.MoveType.MOVE))
        enqueueCommand(IdleScript())

        val delayAction = createDelayAction()
        delayAction.setDuration(4f)
        enqueueCommand(delayAction)

        enqueueCommand(StopScript())
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        return false
    }

    /**
     * Writes an eight-value transform with alpha fourth and zeros in the last four entries.
     */
    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha

        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    /**
     * Applies one alpha to every slot named in garbageItems.
     */
    private fun setBucketAlpha(alpha: Float) {
        bucketAlpha = alpha

        garbageItems.forEach {
            spineObject.setSlotColorTransform(it, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }


    /**
     * By use, garbageItems are slot names, bottleItems are trash attachments and fishNames are
     * fish attachments.
     */
    companion object FishingLists {
        val garbageItems: List<String> = listOf("garbage", "garbage2")
        val bottleItems: List<String> = listOf("banka", "boot", "cola")
        val fishNames: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    inner class StartFishingState : AnimationAction("fishing_start") {
        override val name: String = "startFishing"

        override fun begin() {
            // Grandpa faces direction 2 and the callback is registered before super.begin, so
            // "float" events are caught from the start.
            setFacing(2)

            setEventCallback { name ->
                        if (name == "float") {
                            sensor.play(soundFloat, volume = 2f)
                        }
                }


            super.begin()
        }
    }

    private fun startFishingSleep() {
        // Posts "fishing_sleep". onUpdate checks runner.isRunning("fishing_sleep") to decide
        // between snoring and waking.
        runner.post(ScriptActivity("fishing_sleep"))
        addBlendlessAnimation("fishing_sleep_start")
    }

    inner class FishingSleepIdleState : AnimationAction("fishing_sleep_idle") {
        override val name = "fishing_sleep_idle"

        override fun begin() {
            // Each queued idle loop plays one snore.
            sensor.playFile("snore.ogg")
            super.begin()
        }
    }

    /**
     * The constructor argument picks the animation, while name stays "fishingFail" for both
     * variants.
     */
    inner class FishingFailState(name: String) : AnimationAction(name) {
        override val name = "fishingFail"

        override fun begin() {
            super.begin()
            // The cola variant always shows "cola". The plain fail picks banka, boot or cola at
            // random.
            val trashType = if (animationName == "fishing_fail_cola") "cola" else FishingLists.bottleItems.random()

            // Puts the trash on every slot listed in garbageItems
            FishingLists.garbageItems.forEach { spineObject.setAttachment(it, trashType) }

            setBucketAlpha(1f)

            setBucketAlpha(-1f)

            // Without a track entry the trash still shows, but no event sounds play.
            val trackEntry = getTrackEntry() ?: return
            trackEntry.setListener { _, type, _, eventName ->
                if (type != 5) return@setListener

                when (eventName) {
                    "drinking_cola" -> sensor.play(soundDrinkingCola, volume = 2f)
                    "float" -> sensor.play(soundFloat, volume = 2f)
                    "throw" -> {
                        // "eeh" is loaded again on every throw event.
                        val eehSound = landscapeContext.soundManager.loadSound("village/eeh.ogg")
                        sensor.play(eehSound, volume = 1f)
                    }

                    "ground_touch" -> {
                        // Only banka and cola clink on landing, so a boot lands silently.
                        if (trashType == "banka" || trashType == "cola") {
                            sensor.play(soundCan, volume = 1f)
                        }
                    }

                    "water_catch" -> sensor.play(soundFloat, volume = 2f)
                }
            }
        }
    }

    inner class StopFishingState : AnimationAction("fishing_finish") {
        override val name: String = "stopFishing"

        override fun update(dt: Float) {
            // Advances track 0 and turns grandpa to direction 1 through the callback passed as
            // onEnd.
            waitThen(0, dt) {
                setFacing(1)
            }
        }

        override fun begin() {
            setFacing(2)

            super.begin()
        }
    }

    override fun onStateChanged(action: ScriptAction) {
        // Every state change hides the fish and trash slots and clears both glares before the base
        // handler runs, so nothing carries over from the previous state.
        setFishAlpha(0f)
        setBucketAlpha(0f)

        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")

        super.onStateChanged(action)
    }

    override fun onDispose() {
        // Clears the fisherman skeleton set in onStart.
        grandpa.skeleton = null
        // However the scene ends, the cats no longer see grandpa fishing or asleep at it.
        runner.enter("fishing")
        runner.enter("fishing_sleep")
    }

    override fun getTransitionDuration(
        cur: String,
        next: String,
    ): Float {
        // Casting and the walk-off after finishing blend over 0.9 s. The fail animations cut in
        // with no blend.
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail" || next == "fishing_fail_cola") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    /**
     * Only "interaction_request" events reach onEvent. unregisterListeners removes this listener.
     */
    override fun registerListeners() {
        runner.register("interaction_request", this)
    }

    override fun unregisterListeners() {
        runner.unregister(this)
    }

    private fun handleSleepEnd() {
        // Calls runner.enter("fishing_sleep"), so the next update no longer sees sleep as running,
        // then plays the wake-up without blending.
        runner.enter("fishing_sleep")

        addBlendlessAnimation("fishing_sleep_end")
    }

    override fun isNotWinter(): Boolean {
        // True for every locale except "winter".
        return locale != "winter"
    }

    fun setFishType(value: String?) {
        fishType = value
    }

    /**
     * Returns whatever setFishType last stored, which may be null.
     */
    fun getFishType(): String? = fishType

    override fun onEvent(event: EventBus.Event) {
        if (event.type != "interaction_request") return

        // A null sender throws, and any sender other than a CatFisher is ignored.
        val sender = event.sender ?: throw IllegalStateException("Required value was null.")
        if (sender !is CatFisher) return

        // The flag is set before the check. If "fishing_sleep" is not running, check throws
        // IllegalStateException and no response is posted.
        interactionRequested = true

        check(runner.isRunning("fishing_sleep"))

        // Answers the cat with an "interaction_response" carrying 1.
        runner.post(EventBus.Event("interaction_response", this, 1))
    }
}

// The spellings this file uses for members of other classes.
private val VillageArena.soundManager get() = audio
/**
 * Passes the direction value through unchanged.
 */
private fun ScriptSpineActor.setFacing(direction: Int) = setActorDirection(direction)
private fun ScriptSpineActor.addBlendlessAnimation(name: String) = addPlayAnimationBlendless(name)
/** Grandpa's way home, which queueFishingStates gives its own duration. */
private fun ScriptSpineActor.createDelayAction() = createWanderScript() as DelayActions.Behavior
/**
 * Gives the actor's track entries, which update reads by index 0.
 */
private val SpineActor.tracks get() = trackEntries
private val EventBus.Event.sender get() = source
/**
 * Calls MathUtil.progress with the same arguments in the same order.
 */
private fun MathUtil.fraction(value: Float, from: Float, to: Float) = progress(value, from, to)
private fun ScriptSpineActor.Sensor.playFile(name: String) = play(name)
/**
 * Forwards the callback to updateTrack as its onEnd.
 */
private fun ScriptAction.waitThen(track: Int, dt: Float, onEnd: () -> Unit) = updateTrack(track, dt, onEnd)
