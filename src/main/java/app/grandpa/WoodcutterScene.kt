/*
 * Runs a grandpa woodcutter scene that queues a randomized wood-chopping routine and manages a
 * firewood prop. onEnter loads a hidden firewood Spine actor asynchronously. queueChoppingSequence
 * registers the scene for rain events and enqueues chops, optional idles and sweats, collection, a
 * delay, moves, idle, wandering and a finish. A rain event removes the queued animation and chop
 * actions. onExit unregisters the scene and removes the firewood actor and prop. Private
 * extensions at the end forward the names this file uses to existing members.
 */
package app.grandpa

import app.actor.AnimationData
import app.actor.SpineActor
import color.createColorTransform as colorTransformOf
import script.Action
import events.EventBus
import geom.Vector2
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript as FinishAction
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script.DelayActions
import character.BaseActor
import village.Person
import village.ScriptSpineActor
import village.SceneRoot
import village.SpineAnimator
import kotlin.math.sqrt

class WoodcutterScene: GrandpaBaseScene("grandpa_woodcutter"), EventBus.EventListener {
    /**
     * Built lazily on first access through sceneRoot.
     */
    private val woodcutterActor = lazy { WoodcutterActor() }
    private val spineState = WoodcutterSpineState(this)

    override fun onSceneReady() {

    }

    override val sceneRoot: SceneRoot
        get() = woodcutterActor.value

    private fun addFirewood() {
        val landscape = this.landscapeView
        val firewood = SpineActor(landscape)
        firewood.visible = false
        firewood.name = "firewood"
        firewood.setSkeletonName("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setAttachmentNames(arrayOf("firewood.skel"))
        firewood.setInitialAnimation("animation")
        firewood.scale = 1f
        // The callback returns early if the landscape context was disposed while loading, so the
        // actor is never added to a disposed container. The actor is added while still invisible.
        firewood.loadAsync { spineActor ->
            if (landscapeContext.disposed) {
                return@loadAsync
            }
            landscapeContext.container.addChild(firewood)
        }
    }

    override fun getSpineState(): WoodcutterSpineState {
        return spineState
    }


    override fun onEnter() {
        super.onEnter()
        addFirewood()
    }


    override fun onExit() {
        // Undoes the scene's side effects: the rain registration, the firewood actor, the firewood
        // stage item and the pseudo-Z set by CollectWoodAction.
        this.runner.unregister(this)
        // Finds nothing if loading had not finished or was skipped, in which case no removal
        // happens.
        landscapeContext.container.getChildByNameOrNull("firewood")?.let { landscapeContext.container.removeChild(it) }
        this.sceneStage.removeItem("firewood")
        this.grandpa.setPseudoZ(Float.NaN)
    }


    override fun queueChoppingSequence() {
        val script = this
        val runner = this.runner
        // Registers under "rain" so onEvent can prune the queue while the sequence is running.
        runner.register("rain", script)
        this.enqueueCommand(AnimationAction("woodcutter/choop_wood_start"))
        // The upper bound is exclusive, giving 8 to 14 repetitions.
        val repeats: Int = kotlin.random.Random.Default.nextInt(8, 15)
        for (i in 0 until repeats) {
            // Draws 0 to 4: values 0 and 1 pick the two fail variants (1/5 each), and 2 to 4 pick
            // a successful chop (3/5).
            when (kotlin.random.Random.Default.nextInt(0, 5)) {
                0 -> {
                    this.enqueueCommand(
                        ChopSoundAction("woodcutter/choop_wood_fail", "chop_fail.ogg")
                    )
                }

                1 -> {
                    this.enqueueCommand(
                        ChopSoundAction(
                            "woodcutter/choop_wood_fail_2",
                            "chop_fail.ogg",
                        )
                    )
                }

                else -> {
                    this.enqueueCommand(
                        ChopSoundAction(
                            "woodcutter/choop_wood",
                            "chop.ogg",
                        )
                    )
                    val mood = this.grandpaAppearance.getMood()
                    // Because && binds tighter than ||, mood 1 always adds the idle, mood 2 adds
                    // it 33% of the time, and other moods never add it.
                    if (mood == 1 || mood == 2 && this.random.nextFloat() < 0.33f) {
                        this.enqueueCommand(AnimationAction("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // Progress 0 gives 0.5, progress 0.75 gives 0.5·√0.25 = 0.25, and progress 1 gives 0.
            // Progress above 1 yields NaN, which makes the comparison false.
            val sweatProb = 0.5f * sqrt(1f - this.grandpaAppearance.getProgress())
            if (this.random.nextFloat() < sweatProb) {
                this.enqueueCommand(AnimationAction("woodcutter/choop_sweat"))
            }
        }
        this.enqueueCommand(AnimationAction("woodcutter/choop_wood_finish"))
        // Collection follows the finish animation, so the firewood prop appears only after
        // chopping ends, unless rain removed the chop actions.
        this.enqueueCommand(CollectWoodAction())
        this.enqueueCommand(DelayActions.DelayAction(2))
        this.enqueueCommand(MoveBehavior(2))
        this.enqueueCommand(MoveBehavior(2, MoveBehavior.MoveType.MOVE))
        this.enqueueCommand(IdleScript())
        this.enqueueCommand(this.createWanderScript())
        this.enqueueCommand(FinishAction())
    }

    /**
     * Both the finish and collect animations map to "rotation/0"; every other animation uses the
     * base resolution.
     */
    override fun resolveWalkAnim(anim: String, dir: Boolean): String {
        return when(anim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/0"
            else -> super.resolveWalkAnim(anim, dir)
        }
    }

    companion object {
    }

    override fun onEvent(data: Any?) {
        // The data must be an EventBus.Event, or the cast throws.
        onRainEvent(data as EventBus.Event)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Only AnimationAction and ChopSoundAction entries are removed. ChopSoundAction
            // extends AnimationAction, and actions of other types stay queued.
            this.controller.removeIf { action ->
                isAnimationOrChop(action)
            }
        }
    }

    private fun isAnimationOrChop(action: ScriptAction): Boolean {
        return action is AnimationAction || action is ChopSoundAction
    }

    /**
     * A Person whose host is the enclosing scene. Its layer 35 matches the value passed to
     * getBounds in CollectWoodAction.
     */
    private inner class WoodcutterActor: Person() {
        override fun getHost(): Action {
            return this@WoodcutterScene // outer class
        }

        init {
            this.setLayer(35)
            setRadius(-1f)
            setPriority(1)
            setExclusive(true)
        }
    }

    inner class WoodcutterSpineState(script: ScriptSpineActor): SpineAnimator(script) {
        override fun playAnimation(trackIndex: Int, data: AnimationData): SpineTrackEntry {
            val track = super.playAnimation(trackIndex, data)
            // The color transform uses 1 when the played animation is the full name for "0",
            // otherwise -1. It is applied to every grandpa slot after each play.
            val p = if (data.name == this@WoodcutterScene.animationSet.getFullAnimationName("0")) 1f else -1f
            for (slot in GrandpaBaseScene.getSlotNames()) {
                this@WoodcutterScene.spineObject.setSlotColorTransform(slot, colorTransformOf(p))
            }
            return track
        }

    }

    inner class ChopSoundAction(
        private val animName: String,
        private val soundName: String,
    ): AnimationAction(animName) {
        override fun begin() {
            super.begin()
            // The listener is attached only when a track entry exists after begin.
            val track = entry
            track?.let { t ->
                t.setListener { state, type, entry, name ->
                    onSpineEvent(this@WoodcutterScene, this, state, type, entry, name)
                }
            }
        }

        private fun onSpineEvent(
            scene: WoodcutterScene,
            spineCutDownTreesScript: ChopSoundAction,
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            name: String
        ) {
            // The sound is played on the "snd" event
            if (type == SpineTrackEntry.EVENT && name == "snd") {
                scene.sensor.play(spineCutDownTreesScript.soundName)
            }
        }
    }

    inner class CollectWoodAction(): ScriptAction() {
        override val name = "collect"

        override fun update(dt: Float) {
            // The firewood prop is placed at time 0 of this action through runAt.
            runAt(0, dt, { showFirewoodItem(this@WoodcutterScene) })
        }

        private fun showFirewoodItem(scene: WoodcutterScene) {
            val stage = scene.sceneStage
            // The prop is named "firewood", which onExit later removes under the same name.
            stage.addItem(1, 3, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
        }

        override fun onStart() {
            // Plays the collect animation once on track 0, then sets grandpa's pseudo-Z to one
            // above the y of the layer-35 bounds.
            this@WoodcutterScene.getSpineState().playTrack(0, "woodcutter/choop_wood_collect", false)
            this@WoodcutterScene.grandpa.setPseudoZ(this@WoodcutterScene.spineObject.getBounds(35).y + 1f)
        }
    }
}

// The spellings this file uses for members written under other names.
private val WoodcutterScene.sceneStage get() = grandpa
/**
 * Forwards to actor, the name that WoodcutterSpineState compares animation names through.
 */
private val WoodcutterScene.animationSet get() = actor
/**
 * Both helpers pass their arguments unchanged to removeProp and placeProp.
 */
private fun BaseActor.removeItem(name: String) = removeProp(name)
private fun BaseActor.addItem(track: Int, layer: Int, name: String, attachment: String?, mass: Float, scale: Float, offset: Vector2, shift: Vector2, angBias: Float) = placeProp(track, layer, name, attachment, mass, scale, offset, shift, angBias)
