/*
 * Runs grandpa's winter ice fishing. He walks to his spot or is placed there, then drills a hole.
 * After that he loops random idles, catches, failures and naps until 180 seconds pass, when he
 * packs up and leaves. The fishing and sleep states go through runner, and a cat's interaction
 * request is answered only while he sleeps. The bucket exists twice. One copy is a prop on
 * grandpa's track 2, removed by the start animation and put back as finish plays. The other is a
 * separate named actor that onEnter loads and onDetach removes. Catch and failure actions fill the
 * garbage, fish and glare slots, and onStateChanged clears them on each change.
 */
package app.grandpa

import app.actor.SpineActor
import sound.SoundHandle
import cat.CatFisher
import events.EventBus
import color.ColorTransforms
import math.MathUtil
import kotlin.random.Random
import movement.DelayAction
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript
import util.Color
import geom.Vector2
import village.ScriptSpineActor
import yo.lib.mp.gl.landscape.context.LandscapeContext
import app.landscape.LandscapeView
import yo.lib.mp.gl.landscape.context.computeColorTransform
import rs.lib.mp.spine.SpineTrackEntry

class WinterFishingScene : GrandpaBaseScene("grandpa_winter_fishing"), EventBus.EventListener {
    /**
     * Set by a cat interaction and consumed by the next sleep decision, which then snores once
     * more and clears it.
     */
    private var interactionReceived = false

    /**
     * Drawn from fishNames when a catch starts; update reads it for the gold-fish glow.
     */
    private var caughtFish = ""
    /**
     * Loaded and prepared in onStart; the listeners read these lateinit fields, which throw if
     * read before then.
     */
    private lateinit var soundFloat: SoundHandle
    private lateinit var soundFishBucket: SoundHandle
    private lateinit var colaSound: SoundHandle
    private lateinit var soundCan: SoundHandle

    /**
     * Used once the time limit passes; the inner AnimationAction for finish puts the bucket prop
     * back through advanceTrack's callback.
     */
    private fun queueFinishSequence() {
        enqueueCommand(AnimationAction("winter_fishing/finish"))
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(leaveAction())
        enqueueCommand(StopScript())
    }

    private fun finishSleep() {
        // Ends the sleep state that startSleep announced and queues the wake-up animation.
        runner.setState(STATE_FISHING_SLEEP)
        queueAnimation("winter_fishing/sleep/finish")
    }

    override fun canStart(): Boolean {
        // Only starts when it is not precipitating and the locale is winter.
        return !scene.isPrecipitating() && locale == "winter"
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean = false

    override fun selectNextAction() {
        // Checked first, so once elapsedSeconds passes 180, even a sleeping grandpa ends the
        // fishing state and packs up.
        if (elapsedSeconds > MAX_FISHING_DURATION) {
            runner.setState(STATE_FISHING)
            queueFinishSequence()
            return
        }
        // While asleep, the snore continues once more after a cat interaction has been received.
        // Otherwise it continues with 80% odds. In the other 20%, the finish-sleep animation is
        // queued and a fresh action is still chosen below.
        if (runner.isState(STATE_FISHING_SLEEP)) {
            if (interactionReceived || Random.nextFloat() < 0.8f) {
                interactionReceived = false
                enqueueCommand(SleepSnoreAction())
                return
            }
            finishSleep()
        }
        when {
            // Each branch draws a fresh number, so the odds are idle 50%, sleep 15%, plain fail
            // 7.35%, cola fail 3.15% and success 24.5%.
            Random.nextFloat() < 0.5f -> {
                enqueueCommand(AnimationAction("winter_fishing/idle"))
            }
            Random.nextFloat() < 0.3f -> {
                startSleep()
            }
            else -> {
                when {
                    Random.nextFloat() < 0.3f -> {
                        when {
                            Random.nextFloat() < 0.3f ->
                                enqueueCommand(FishingFailAction("winter_fishing/fail_cola"))
                            else ->
                                enqueueCommand(FishingFailAction("winter_fishing/fail"))
                        }
                    }
                    else -> {
                        enqueueCommand(AnimationAction("winter_fishing/success"))
                    }
                }
            }
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The opening, catch and fail animations cut in with no transition; everything else uses
        // the base durations.
        return when {
            listOf(
                "winter_fishing/start",
                "winter_fishing/success",
                "winter_fishing/fail",
                "winter_fishing/fail_cola"
            ).contains(next) -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    override fun onEnter() {
        super.onEnter()
        // A hidden actor built from the grandpa skeleton and atlas; its name "bucket" is what
        // onDetach searches for.
        val bucket = SpineActor(landscapeView).also {
            it.isVisible = false
            it.name = "bucket"
            it.setSkeletonName("grandpa")
            it.setAtlasName("grandpa")
            it.setAttachmentNames(arrayOf("bucket.skel"))
            it.initialAnimation = "animation"
            it.scale = 1f
        }
        bucket.loadAsync { _ ->
            if (!landscapeContext.isDisposed) {
                landscapeContext.getContainer().addChild(bucket)
            }
        }
    }

    private fun startSleep() {
        // Announces the sleep state to runner and queues the falling-asleep animation;
        // selectNextAction then uses isState to keep snoring or wake.
        runner.send(ScriptSpineActor.StateEvent(STATE_FISHING_SLEEP))
        queueAnimation("winter_fishing/sleep/start")
    }

    override fun onStateChanged(action: ScriptAction) {
        // Clears the three slots that catch and fail actions fill before every state change, so an
        // item is not carried into the next action.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onStateChanged(action)
    }

    fun handleInteractionRequest(event: EventBus.Event) {
        when (event.name) {
            "interaction_request" -> {
                // Only a CatFisher counts: the flag is set, check throws IllegalStateException
                // unless grandpa is asleep, and a response carrying 1 goes back.
                val source = checkNotNull(event.source)
                if (source is CatFisher) {
                    interactionReceived = true
                    check(runner.isState(STATE_FISHING_SLEEP))
                    val response = EventBus.Event("interaction_response", this, 1)
                    runner.send(response)
                }
            }
        }
    }

    override fun onEvent(event: Any?) {
        // Events are cast to EventBus.Event; only interaction_request is subscribed, in onAttach.
        handleInteractionRequest(event as EventBus.Event)
    }

    override fun onDetach() {
        // Pairs with the subscription made in onAttach.
        runner.removeListener(this)
        // However the scene ends, its states end with it, and the bucket actor goes.
        runner.setState(STATE_FISHING)
        runner.setState(STATE_FISHING_SLEEP)
        landscapeContext.getContainer().getChildByNameOrNull("bucket")?.let { landscapeContext.getContainer().removeChild(it) }
    }

    override fun onAttach() {
        runner.subscribe("interaction_request", this)
    }

    override fun onStart() {
        // All four sounds are loaded and prepared before the fishing state is announced.
        soundFloat = landscapeContext.getSoundManager().loadSound("village/float.ogg").apply { prepare() }
        soundFishBucket = landscapeContext.getSoundManager().loadSound("village/fish_bucket.ogg").apply { prepare() }
        colaSound = landscapeContext.getSoundManager().loadSound("village/drinking_cola.ogg").apply { prepare() }
        soundCan = landscapeContext.getSoundManager().loadSound("village/can.ogg").apply { prepare() }
        runner.send(ScriptSpineActor.StateEvent(STATE_FISHING))
        // With flag 1, grandpa is put at node 18 facing direction 1 and skips the walk and
        // drilling; otherwise he waits, walks to 40, pauses 1 and plays start, drill_hole and
        // start_2.
        if (hasFlag(1)) {
            placeAtPosition(18)
            setActorDirection(1)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(40))
            enqueueCommand(DelayAction(1))
            enqueueCommand(AnimationAction("winter_fishing/start"))
            enqueueCommand(AnimationAction("winter_fishing/drill_hole"))
            enqueueCommand(AnimationAction("winter_fishing/start_2"))
        }
        // Puts the bucket prop on track 2, 40 below grandpa; the start animation removes it again.
        baseActor.placeProp(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
    }

    companion object {
        private const val STATE_FISHING = "fishing"
        private const val STATE_FISHING_SLEEP = "fishing_sleep"
        private const val MAX_FISHING_DURATION = 180f
    }

    /**
     * Extends the library AnimationAction, not the inner one below, adding the thrown item and its
     * sounds.
     */
    inner class FishingFailAction(animationName: String): movement.AnimationAction(animationName) {
        private val actionLabel = "fishingFail"
        override val name: String get() = actionLabel
        override fun begin() {
            super.begin()
            // The cola failure always shows cola; the plain failure draws one of bottleItems.
            val bottleType = when (animationName) {
                "winter_fishing/fail_cola" -> "cola"
                else -> GrandpaFishing.bottleItems.random(Random)
            }
            spineObject.setAttachment("garbage", bottleType)
            // Without a track entry no listener is set, though the item attachment already is.
            val animState = getTrackEntry() ?: return
            animState.setListener { _, type, _, eventName ->
                when(type) {
                    SpineTrackEntry.EVENT -> {
                        when (eventName) {
                            "throw" -> {
                                sensor.play(landscapeContext.getSoundManager().loadSound("village/eeh.ogg"), volume = 1f)
                            }
                            "drinking_cola" -> {
                                sensor.play(landscapeContext.getSoundManager().loadSound("village/drinking_cola.ogg"), volume = 2f)
                            }
                            "water_catch" -> {
                                sensor.play(soundFloat, volume = 2f)
                            }
                        }
                    }
                }
                // This check sits outside the EVENT branch: when a banka or cola animation ends,
                // the can sound plays.
                if (type == SpineTrackEntry.END && (bottleType == "banka" || bottleType == "cola")) {
                    sensor.play(soundCan, volume = 1f)
                }
            }
        }
    }

    inner class SleepSnoreAction: movement.AnimationAction("winter_fishing/sleep/default") {
        private val actionLabel = "winter_fishing/sleep/default"

        override val name: String get() = actionLabel

        override fun begin() {
            // The snore starts before super.begin sets the sleep animation.
            sensor.playByName("snore.ogg")
            super.begin()
        }
    }

    /**
     * Sets a track-0 animation and hooks per-animation side effects; inside this scene, an
     * unqualified AnimationAction means this class.
     */
    inner class AnimationAction(private val animationName: String): ScriptAction() {
        private val actionLabel = "action($animationName)"
        override fun getActionName(): String = actionLabel

        override fun begin() {
            // checkNotNull throws if setAnimation yields no entry; the success listener needs it.
            val animState = checkNotNull(queue.setAnimation(0, animationName, false))
            when (animationName) {
                "winter_fishing/start" -> {
                    baseActor.removeProp("bucket")
                }
                "winter_fishing/success" -> {
                    // Fish, twitch sound and event sounds are chosen when the catch starts, and
                    // the fish slot then shows the caught fish.
                    caughtFish = GrandpaFishing.fishNames.random(Random)
                    val twitchSound = landscapeContext.getSoundManager().loadSound("village/fish_twitch_loop.ogg").apply { prepare() }
                    animState.setListener { _, type, _, name ->
                        when(type) {
                            SpineTrackEntry.EVENT -> {
                                when (name) {
                                    "snd" -> sensor.play(twitchSound, volume = 2f)
                                    "bucket" -> sensor.play(soundFishBucket, volume = 4f)
                                    "water_catch" -> sensor.play(soundFloat, volume = 2f)
                                }
                            }
                        }
                    }
                    spineObject.setAttachment("fish", caughtFish)
                    // Only the gold fish, the last of fishNames, gets the glare attachment.
                    if (caughtFish == GrandpaFishing.fishNames.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }

                }
            }
        }

        override fun update(dt: Float) {
            // The gold fish glows and lights the ground while it is being caught
            if (animationName == "winter_fishing/success" && caughtFish == "gold_fish") {
                // 185/30 is about 6.17 s of track time; fish and glare colours only change before
                // then.
                val glareEndTime = 185 / 30f
                val trackEntry = checkNotNull(actor.trackEntries[0])
                val pulse = MathUtil.wave(elapsedSeconds, 60f, 0.5f)
                val lightTransform = ColorTransforms.copy(spineObject.requestColorTransform())
                landscapeView.getSceneContext().applyLight(lightTransform, getBody().getDistanceMeters(), "light")
                // The fish colour is the lit transform tinted with alpha pulse; the glare below
                // gets 0.75 of that.
                val fishTransform = ColorTransforms.multiply(lightTransform, Color(1f, 1f, 1f, pulse))
                val trackTime = trackEntry.getTrackTime()
                if (trackTime < glareEndTime) {
                    val glareTransform = ColorTransforms.multiply(fishTransform, Color(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishTransform, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }
                // With the usual smooth step, glowFactor rises from 0 at about 2.13 s to 1 at 7.1
                // s of track time.
                val glowFactor = MathUtil.smoothStep(64 / 30f, 213 / 30f, trackTime)
                val groundTransform = spineObject.requestColorTransform()
                val glow = Color(1f, 0.9f, 0.3f, pulse * glowFactor * 0.5f)
                landscapeView.getSceneContext().applyLight(groundTransform, getBody().getDistanceMeters(), "ground")
                // The glow is added premultiplied by its alpha: with pulse 1 and glowFactor 1 the
                // alpha is 0.5, adding 0.5, 0.45 and 0.15.
                groundTransform[0] += glow.values[0] * glow.values[3]
                groundTransform[1] += glow.values[1] * glow.values[3]
                groundTransform[2] += glow.values[2] * glow.values[3]
                // Applied once, after both the slot colours and the ground glow are set.
                spineObject.applyColorTransform()
            }
            // For the finish animation, the callback puts the bucket prop back on track 2 with the
            // offset onStart used.
            advanceTrack(0, dt) {
                if (animationName == "winter_fishing/finish") {
                    baseActor.placeProp(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }
}

// The spellings this file uses for members written under other names.
private fun ScriptSpineActor.leaveAction() = createWanderScript()
private fun ScriptSpineActor.queueAnimation(name: String) = addPlayAnimation(name)
private fun ScriptSpineActor.placeAtPosition(node: Int) = moveToOffset(node)
private fun ScriptSpineActor.getBody() = actor
/**
 * Divides worldZ by the projection's pivotZ, so an actor at the pivot depth gives 1.
 */
private fun SpineActor.getDistanceMeters() = worldZ / landscapeView.projection.pivotZ
/**
 * Wraps a state name in a ScriptActivity; runner.send of it is how this scene enters a state.
 */
private fun ScriptSpineActor.Companion.StateEvent(state: String) = ScriptActivity(state)
private fun LandscapeView.getSceneContext() = context
private fun LandscapeContext.applyLight(ct: FloatArray, z: Float, name: String) = computeColorTransform(ct, z, name)
private fun ColorTransforms.multiply(ct: FloatArray, color: Color) = tint(ct, color)
private val Color.values get() = toArray()
private val GrandpaBaseScene.scene get() = sceneState
