package app.grandpa

import action.Action
import app.actor.SpineActor
import audio.SoundHandle
import config.AppConfig
import event.EventBus
import geom.Vector2
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.RepeatScript
import movement.StopScript
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaShamanScene : GrandpaBaseScene("grandpa_shaman"), EventBus.EventListener {
    private lateinit var sound: SoundHandle

    override fun addScripts() {
        addScript(AnimationAction("schaman/finish"))
        addCallback(::onShamanFinished)

        addScript(RepeatScript(2))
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
        if (!village.isReady) {
            village.rootNode.addChild(buben)
        }
    }

    private fun playBubenEffect(type: Int) {
        // Clearing first keeps only one effect playing at a time.
        sceneRoot.clearEffects()
        sceneRoot.playEffect(type, 1, "buben", null, 0f, 1f, gravity)
    }

    override fun isSpawnAllowed(): Boolean {
        val state = gameState.state
        val progress = state.progress

        if (progress.isDone) {
            return false
        }

        if (season == "winter") {
            return false
        }

        return true
    }

    fun onRainEvent(e: EventBus.Event) {
        // Reacts only while the current track plays a shaman animation, replacing the queued
        // scripts so the dance ends with finish and a joy jump.
        if (e.type == "rain" && spine.trackNames[0] in shamanAnimations) {
            characterLayer.clearScripts()
            addScript(AnimationAction("schaman/finish"))
            addScript(AnimationAction("joy/joy_jump"))
            addScript(RepeatScript(2))
            addScript(IdleScript())
            addScript(createWanderScript())
            addScript(StopScript())
            grandpaAppearance.factor = 0.5f
        }
    }

    override fun onDeactivate() {
        // Pairs with the subscribe in onActivate so no rain events arrive after deactivation.
        eventBus.unsubscribe(this)
        sceneRoot.removeEffect("buben")
        // sound is lateinit and only assigned in onActivate, so deactivating a scene that never
        // activated throws UninitializedPropertyAccessException.
        sound.stop()
    }

    override fun onActivate() {
        sound = village.audio.loadSound("village/shaman.ogg")
        sound.load()

        sortOrder = 2
        playBubenEffect(1)

        val toPosition: Vector2 = Vector2(startPoint.randomOffset(50).toVector2())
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

        val script = AnimationAction("schaman/dance")
        if (!AppConfig.skipIntro) {
            // The 2-second skip applies only when the intro animations ran first.
            script.onTrackStart(::resetTrackTime)
        }
        script.onEvent(::onSpineSoundEvent)
        addScript(script)

        // If rain is already falling at activation, an idle follows the dance.
        if (weatherState.hasRain) {
            addScript(AnimationAction("schaman/idle"))
        }

        eventBus.subscribe("rain", this)
    }

    override fun resolveWalkAnimation(walkAnim: String, mirrored: Boolean): String? {
        if (walkAnim in shamanAnimations) {
            // Shaman animations never fall through to the base walk mapping.
            if (mirrored) {
                return "rotation/0"
            }

            return null
        }
        return super.resolveWalkAnimation(walkAnim, mirrored)
    }

    override fun onEvent(e: Any?) {
        // Only EventBus.Event payloads are expected here; any other object makes the cast throw
        // ClassCastException.
        onRainEvent(e as EventBus.Event)
    }

    private val shamanAnimations: Array<String>

    companion object {
        private val gravity = Vector2(0f, -25f)
    }

    init {
        shamanAnimations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    }
}
