package app.grandpa

import app.actor.SpineActor
import geom.Vector2
import movement.MoveBehavior
import movement.ScriptAction
import script.Action
import character.BaseActor
import script.DelayActions
import village.ScriptSpineActor
import events.EventBus
import village.SceneRoot
import village.VillageArena
import yo.nativeland.village.ActivityResult

abstract class GrandpaBaseScene(id: String) : DelayActions(id) {
    private var umbrellaOpened = false

    init {
        // Every grandpa scene gets no inertia and a character scale of 0.6 at construction, before
        // any subclass init runs.
        settings.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        setCharacterScale(0.6f)
    }

    private fun showUmbrellaSprite() {
        this.umbrellaOpened = true
        spineActor.addSprite(1, 1, "umbrella", null, 0f, 0.93f)
    }

    private fun hideUmbrellaSprite() {
        // Throws IllegalStateException if the sprite is not shown, so every caller tests
        // umbrellaOpened first.
        check(this.umbrellaOpened)
        this.umbrellaOpened = false
        spineActor.removeSprite("umbrella")
    }

    private val grandma
        get() = village.grandma

    val grandpa: GrandpaActor
        get() = renderActor as GrandpaActor

    protected val grandpaAppearance
        get() = grandpa.appearance

    protected val pigActor
        get() = village.pig

    /** Puts back grandpa's way of moving as the scene found it: the scene's own speeds end with it. */
    private var restoreMotion: (() -> Unit)? = null

    override fun doScriptStart() {
        restoreMotion = grandpa.keepMotion()
        super.doScriptStart()
    }

    override fun doScriptEnd() {
        restoreMotion?.invoke()
        super.doScriptEnd()
    }

    override fun onEnter() {
        super.onEnter()
        // A scene spawns grandpa when he is not out yet.
        if (!grandpa.isHidden) grandpa.activate()
        // Both loads get empty callbacks, so this only starts loading and nothing waits for
        // completion.
        pigActor.loadAsync({ _ -> })
        grandma.loadAsync({ _ -> })
        applyRandomVariant()
        // A scene with a place of its own (sceneRoot) takes grandpa there before it starts; flag 1
        // puts him there at once.
        val root = sceneRoot
        if (root != null && root.isWalkTarget) {
            if (!hasFlag(1)) enqueueCommand(MoveBehavior(Vector2(root.getWorldX(landscape, direction2), root.getWorldZ(this))))
            addCallbackNow { root.placeActor(actor) }
        }
    }

    protected fun playUmbrellaAnimation() {
        playAnimationOn("umbrella", "animation", 1f)
    }

    override fun onHide() {
        super.onHide()
        pigActor.isVisible = false
        // Guarded because hideUmbrellaSprite fails its check when the umbrella is not open.
        if (umbrellaOpened) {
            hideUmbrellaSprite()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switching into the closing umbrella animation is instant; every other pair keeps the
        // base duration.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // Animations whose base name starts with "home" are never skipped here; all others use the
        // base rule.
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.shouldSkipAnimation(baseAnim)
    }

    /** The actor of the scene, as the scenes call it. */
    protected val renderActor: SpineActor
        get() = actor

    /** The arena, as the grandpa scenes call it. */
    val village: VillageArena get() = landscapeContext

    /** The same as [params]. */
    val settings get() = params

    fun setCharacterScale(scale: Float) = params.setScale(scale)

    /** Whether the umbrella sprite is shown, as the scenes test it. */
    protected val umbrella = Umbrella()

    inner class Umbrella { val isOpened get() = umbrellaOpened }

    /** Dresses grandpa for the scene as it begins (e.g. a random skin); the base keeps him as he is. */
    open fun applyRandomVariant() {}

    /** Grandpa's way out of the house into the scene ([i]th way): his animation and the door's. */
    open fun getExitAnimation(i: Int): Pair<String, String> = grandpa.getHomeOutSequence(i)

    /** Grandpa leaves a scene by going back into the house. */
    override fun createWanderScript(): Action = grandpa.createBehavior()

    // The hooks of the script base under the names grandpa's scenes override.
    override fun onSetup() {
        super.onSetup()
        registerListeners()
    }
    open fun registerListeners() = onAttach()
    open fun onAttach() {}
    override fun onStart() = doStart()
    open fun doStart() = startIntro()
    open fun startIntro() = setupAnimations()
    open fun setupAnimations() = onActivate()
    open fun onActivate() = onPrepare()
    open fun onPrepare() = queueChoppingSequence()
    open fun queueChoppingSequence() = onSceneReady()
    open fun onSceneReady() {}
    override fun onUpdate() = doThinking()
    open fun doThinking() = updateAnimation()
    open fun updateAnimation() = onActionsDone()
    open fun onActionsDone() = selectNextAction()
    open fun selectNextAction() = queueStartActions()
    open fun queueStartActions() = updateMowing()
    open fun updateMowing() = addScripts()
    open fun addScripts() {}
    override fun update(delta: Long) = super.update(delta).also { onTick(delta) }
    open fun onTick(t: Long) = onUpdate(t)
    open fun onUpdate(delta: Long) {}
    override fun onStop() {
        super.onStop()
        doFinish()
        onDispose()
        unregisterListeners()
    }
    open fun doFinish() {}
    open fun onDispose() {}
    open fun unregisterListeners() = onDeactivate()
    open fun onDeactivate() = onDetach()
    open fun onDetach() = unregisterEvents()
    open fun unregisterEvents() = releaseSounds()
    open fun releaseSounds() {}
    override fun isAvailable(): Boolean = canIdle() && isEnabled() && isNotWinter()
    open fun canIdle(): Boolean = true
    open fun isEnabled(): Boolean = true
    open fun isNotWinter(): Boolean = canStart()
    open fun canStart(): Boolean = isSpawnAllowed()
    open fun isSpawnAllowed(): Boolean = isAvailableInWinter
    open val isAvailableInWinter: Boolean get() = isWarmSeason
    open val isWarmSeason: Boolean get() = isWinterSled
    open val isWinterSled: Boolean get() = true
    override fun getWalkAnimation(anim: String, playing: Boolean): String? = getTurnAnimation(anim, playing)
    open fun getTurnAnimation(walkAnim: String, z: Boolean): String? = resolveWalkAnimation(walkAnim, z)
    open fun resolveWalkAnimation(walkAnim: String, mirrored: Boolean): String? = getRotationAnim(walkAnim, mirrored)
    open fun getRotationAnim(walkAnim: String, isReversed: Boolean): String? = resolveWalkAnim(walkAnim, isReversed)
    open fun resolveWalkAnim(anim: String, dir: Boolean): String = super.getWalkAnimation(anim, dir) ?: anim
    override fun getAnimationSpeed(track: Int, name: String): Float = getAnimSpeed(track, name)
    open fun getAnimSpeed(trackIndex: Int, name: String): Float = super.getAnimationSpeed(trackIndex, name)
    override fun onActivity(id: String): ActivityResult = rejectActivity(id)
    open fun rejectActivity(activityId: String): ActivityResult = super.onActivity(activityId)
    override fun onStateChanged(action: ScriptAction) = onBeforeStart(action)
    open fun onBeforeStart(action: ScriptAction) = super.onStateChanged(action)
    override val sceneRoot: SceneRoot? get() = getAnimationHost()
    open fun getAnimationHost(): SceneRoot? = null
    override fun getMixDuration(cur: String, next: String): Float = getTransitionTime(cur, next)
    open fun getTransitionTime(cur: String, next: String): Float = super.getMixDuration(cur, next)
    override val speed: Float
        get() = getWalkSpeed() * getSpeedFactor()
    open fun getWalkSpeed(): Float = super.speed
    open fun getSpeedFactor(): Float = 1f
    override fun getAnimationName(angle: Float, isFront: Boolean): String = getAnimationNameForAngle(angle, isFront) ?: super.getAnimationName(angle, isFront)
    open fun getAnimationNameForAngle(angle: Float, isFront: Boolean): String? = getMoveAnimation(angle, isFront)
    open fun getMoveAnimation(angle: Float, isFront: Boolean): String = super.getAnimationName(angle, isFront)

    /** The bus delivers its events here. */
    open fun onEvent(event: EventBus.Event) {}

    override fun onEvent(e: Any?) {
        if (e is EventBus.Event) onEvent(e)
    }

    /** Rain or snow is falling on the landscape. */
    protected val isPrecipitating: Boolean
        get() = landscape.context.weather.sky.precipitation.isActive()

    /** The landscape as the scenes ask it: rain or snow blocks the outdoor scenes; a landscape not playing is paused. */
    val sceneState = SceneState()

    inner class SceneState {
        fun isPrecipitating() = this@GrandpaBaseScene.isPrecipitating
        fun isBlocked() = isPrecipitating()
        fun isPaused() = !landscape.isPlay
        fun isCalm() = !isPrecipitating()
        fun isSuitable() = !isPrecipitating()
        val isAvailable get() = !isPrecipitating()
        val hasRain get() = isPrecipitating()
    }

    /** Plays [anim] on the prop skeleton named [prop] in the landscape, if it is there. */
    fun playAnimationOn(prop: String, anim: String, timeScale: Float) {
        val spine = (landscapeContext.container.getChildByNameOrNull(prop) as? SpineActor)?.spine ?: return
        spine.setAnimation(0, anim, true).timeScale = timeScale
    }

    /**
     * Loads the skeleton [name] of grandpa's set, starting [animation] at [scale], into the
     * landscape; [onLoaded] gets it once it is there.
     */
    fun loadSkeletonForActor(name: String, animation: String, scale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
        val prop = SpineActor(landscapeView)
        prop.name = name
        prop.skeletonName = actor.skeletonName
        prop.atlasName = actor.atlasName
        prop.attachmentNames = arrayOf("$name.skel")
        prop.initialAnimation = animation
        prop.scale = scale
        prop.loadAsync {
            if (!landscapeContext.isDisposed) {
                landscapeContext.container.addChild(prop)
                onLoaded(prop)
            }
        }
        return prop
    }

    inner class UmbrellaOpenAnimation : ScriptAction() {
        override val name = "umbrellaOpen"

        override fun applyProgress(f: Float) {
            // The umbrella sprite is attached once the open animation reaches its trigger point
            runAt(0, f) { showUmbrellaSprite() }
        }

        override fun onComplete() {
            renderActor.isVisible = true
            animator.playAnimation(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAnimation : ScriptAction() {
        override val name = "umbrellaClose"

        override fun applyProgress(f: Float) {
            runAt(0, f)
        }

        override fun onComplete() {
            renderActor.isVisible = true
            // Same guard as in onHide, since closing can run without a prior open.
            if (umbrellaOpened) {
                hideUmbrellaSprite()
            }
            animator.playAnimation(0, "umbrella/end_left", false)
        }
    }

    inner class StretchAnimation : ScriptAction() {
        override val name = "stretch"

        override fun applyProgress(f: Float) {
            runAt(0, f)
        }

        override fun onComplete() {
            renderActor.isVisible = true
            animator.playAnimation(0, "stretch", false)
        }
    }

    companion object {
        val headLayers: Array<String?> = arrayOf<String?>(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )
        val nakedLayers: Array<String?> = arrayOf<String?>("naked_flowers", "naked_gray", "naked_strip")

        /** The same as [headLayers]. */
        fun getSlotNames() = headLayers
    }
}

// The spellings this file uses for members written under other names.
private val GrandpaActor.appearance get() = state
private val ScriptSpineActor.animator get() = queue
private fun SpineActor.addSprite(track: Int, layer: Int, name: String, attachment: String?, mass: Float, scale: Float) = (this as BaseActor).placeProp(track, layer, name, attachment, mass, scale)
private fun SpineActor.removeSprite(name: String) = (this as BaseActor).removeProp(name)
