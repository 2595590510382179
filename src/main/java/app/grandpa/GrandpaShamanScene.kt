/*
 * Drives a grandpa actor through a shaman drum routine by queueing actions on the base scene's
 * command queue. onActivate loads the sound, gives grandpa drum prop type 1, moves or places him
 * near his spot, queues the start, idle and dance animations, and subscribes to rain. onDeactivate
 * undoes each of those steps and also removes the hidden drum actor that onEnter loads. A rain
 * event during a shaman animation replaces the queue with a finish, a joy jump and wandering.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import sound.SoundHandle
import config.AppConfig
import events.EventBus
import geom.Vector2
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript
import rs.lib.mp.spine.SpineTrackEntry
import village.ScriptSpineActor

class GrandpaShamanScene : GrandpaBaseScene("grandpa_shaman"), EventBus.EventListener {
    private lateinit var sound: SoundHandle

    override fun addScripts() {
        // Finish first, then onShamanFinished switches the drum prop to type 2 before the
        // movement, idle, wander and stop scripts follow.
        addScript(AnimationAction("schaman/finish"))
        addCallback(::onShamanFinished)

        addScript(MoveBehavior(2))
        addScript(IdleScript())
        addScript(createWanderScript())
        addScript(StopScript())
    }

    override fun onEnter() {
        super.onEnter()

        val buben = SpineActor(context)
        buben.isVisible = false
        buben.name = "buben"
        buben.skeletonName = "grandpa"
        buben.atlasName = "grandpa"
        buben.attachmentNames = arrayOf("buben.skel")
        buben.initialAnimation = "animation"
        buben.setScale(1f)
        // Loading is asynchronous, so addSkeletonToScene has to check whether the landscape was
        // disposed in the meantime.
        buben.loadAsync { _ -> addSkeletonToScene(buben) }
    }

    // Starts the dance 60 frames (at 30 fps) into the track.
    private fun resetTrackTime(track: SpineTrackEntry) {
        track.trackTime = 60f / 30f
    }

    private fun onSpineSoundEvent(name: String) {
        if (name == "snd") {
            soundPlayer.play(sound)
        }
    }

    private fun onShamanFinished(action: Action) {
        playBubenEffect(2)
    }

    private fun addSkeletonToScene(buben: SpineActor) {
        if (!landscapeContext.isDisposed) {
            village.rootNode.addChild(buben)
        }
    }

    private fun playBubenEffect(type: Int) {
        grandpa.clearProps()
        // clearProps first, so placing type 2 over type 1 leaves a single drum prop rather than
        // two.
        grandpa.placeProp(type, 1, "buben", null, 0f, 1f, gravity)
    }

    override fun isSpawnAllowed(): Boolean {
        if (season == "winter") {
            return false
        }

        return true
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only the first track is checked, so rain during walking, idling outside the shaman set,
        // or after the routine has ended is ignored.
        if (e.type == "rain" && actor.trackNames[0] in shamanAnimations) {
            // Clearing drops the still-queued dance and idle, so the finish animation runs next
            // instead of after them.
            controller.clear()
            addScript(AnimationAction("schaman/finish"))
            addScript(AnimationAction("joy/joy_jump"))
            addScript(MoveBehavior(2))
            addScript(IdleScript())
            addScript(createWanderScript())
            addScript(StopScript())
            grandpaAppearance.factor = 0.5f
        }
    }

    override fun onDeactivate() {
        // Pairs with the subscribe in onActivate so no rain events arrive after deactivation; the
        // drum actor that onEnter added goes too.
        eventBus.unsubscribe(this)
        grandpa.removeProp("buben")
        village.rootNode.getChildByNameOrNull("buben")?.let { village.rootNode.removeChild(it) }
        // sound is only assigned in onActivate; a scene that ends before it has nothing to stop.
        if (::sound.isInitialized) sound.stop()
    }

    override fun onActivate() {
        sound = village.audio.loadSound("village/shaman.ogg")
        sound.load()

        playBubenEffect(1)

        // The target is grandpa's current world position plus Vector2.random(50f).
        val toPosition: Vector2 = worldPosition + Vector2.random(50f)
        // With flag 1 set he jumps there at once; otherwise he waits a random delay and then
        // walks.
        if (shouldPlaceDirectly(1)) {
            position = toPosition
        } else {
            delay()
            addScript(MoveBehavior(toPosition))
        }

        if (!AppConfig.skipIntro) {
            addScript(AnimationAction("schaman/start"))
            addScript(AnimationAction("schaman/idle"))
        }

        val script = DanceAction()
        // With skipIntro the track-time hook is not registered, so the dance plays from time 0
        // rather than 2 seconds in.
        if (!AppConfig.skipIntro) {
            script.onTrackStart(::resetTrackTime)
        }
        script.onEvent(::onSpineSoundEvent)
        addScript(script)

        // Appended after the dance, so in rain he drops back to idle once it ends.
        if (weatherState.hasRain) {
            addScript(AnimationAction("schaman/idle"))
        }

        // Subscribing last means a rain event cannot clear the queue while onActivate is still
        // filling it.
        eventBus.subscribe("rain", this)
    }

    override fun resolveWalkAnimation(walkAnim: String, mirrored: Boolean): String? {
        // For shaman animations, a mirrored walk maps to "rotation/0" and an unmirrored one
        // returns null; every other animation defers to the base scene.
        if (walkAnim in shamanAnimations) {
            if (mirrored) {
                return "rotation/0"
            }

            return null
        }
        return super.resolveWalkAnimation(walkAnim, mirrored)
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as EventBus.Event)
    }

    private val shamanAnimations: Array<String>

    /** The dance; [onTrackStart] hears its track entry once it has started. */
    private class DanceAction : AnimationAction("schaman/dance") {
        private var trackStart: ((SpineTrackEntry) -> Unit)? = null

        fun onTrackStart(callback: (SpineTrackEntry) -> Unit) {
            trackStart = callback
        }

        fun onEvent(callback: (String) -> Unit) = setEventCallback(callback)

        override fun begin() {
            super.begin()
            // entry is read only after super.begin(); if it is still null the callback is skipped.
            entry?.let { trackStart?.invoke(it) }
        }
    }

    companion object {
        private val gravity = Vector2(0f, -25f)
    }

    init {
        // Also used by onRainEvent, so adding an animation here lets rain interrupt it.
        shamanAnimations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    }

    private fun addScript(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private fun ScriptSpineActor.addCallback(callback: (Action) -> Unit) = addCallbackNow(callback)
private val ScriptSpineActor.context get() = landscapeView
private val ScriptSpineActor.soundPlayer get() = sensor
private val ScriptSpineActor.eventBus get() = runner
private val ScriptSpineActor.season get() = locale
private fun ScriptSpineActor.shouldPlaceDirectly(flag: Int) = hasFlag(flag)
private fun ScriptSpineActor.delay() = setRandomDelay()
/**
 * The setter goes through setWorldPositionXZ, so only the X and Z parts of the vector are applied.
 */
private var ScriptSpineActor.position: Vector2 get() = worldPosition; set(value) = actor.setWorldPositionXZ(value)
private fun SpineActor.setScale(scale: Float) { this.scale = scale }
private fun SoundHandle.load() = prepare()
private val GrandpaBaseScene.weatherState get() = sceneState
