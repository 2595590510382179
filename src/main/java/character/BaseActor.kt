package character

import angle.AngleUtil
import app.actor.SpineActor
import app.landscape.LandscapeView
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import script.DelayActions
import time.Clock
import util.ItemUtil
import village.VillageArena
import village.VillageLandscape
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The base of the village people (grandpa and grandma): a skeleton actor of the arena with skins,
 * props shown in its slots, a look that follows a target while it sits, a flip played when it
 * turns without a turn animation, and its way out of the house and back in.
 */
abstract class BaseActor(landscapeView: LandscapeView) : SpineActor(landscapeView) {
    /** How a sitting person looks: at a target, or around at random. */
    enum class SleepMode {
        TARGET,
        RANDOM
    }

    /** A prop shown in the slot named after it; the values are kept for the runtime. */
    class Prop(
        val track: Int,
        val layer: Int,
        val name: String,
        val attachment: String?,
        val mass: Float,
        val scale: Float,
        val offset: Vector2,
        val shift: Vector2,
        val angBias: Float,
        val mixDuration: Float
    )

    val arena: VillageArena
        get() = (landscape as VillageLandscape).arena

    var primaryAnimation = ""
    var skinNames: Array<String> = arrayOf()
    var hatSlots: Array<String> = arrayOf()

    /** A skin set from outside; while set, updateSkin keeps skinName as it is. */
    var presetSkin: String? = null
    var skinName: String? = null
    val skinArray = arrayOf("")

    /** The skeletons of the attachment names by name, each with its number. */
    private var skinValues: Map<String, Int> = emptyMap()

    /** The skeleton of [skinValues] the actor shows; null = the first one. */
    var skeleton: String? = null
        set(value) {
            require(value == null || skinValues.containsKey(value)) { "unknown skeleton $value for $name" }
            field = value
        }

    /** What the actor looks at while it sits ([SleepMode.TARGET]), else null. */
    var target: DisplayObject? = null
        private set
    var sleepMode = SleepMode.RANDOM
        private set
    private var lookUntil = 0L

    private val props = LinkedHashMap<String, Prop>()
    private var homeAnimations: HomeAnimations? = null
    private var animationMode = "walk"

    /** The home animations a scene set (setHomeAnimations), else null. */
    val trackAngle: HomeAnimations?
        get() = homeAnimations

    fun setSkinValues(values: Map<String, Int>) {
        skinValues = values
    }

    /**
     * Looks at [target] ([SleepMode.TARGET]) for [durationMs] (0 = until told otherwise), or
     * around at random ([SleepMode.RANDOM]).
     */
    fun startSleep(mode: SleepMode, target: DisplayObject? = null, durationMs: Int = 0) {
        sleepMode = mode
        this.target = if (mode == SleepMode.TARGET) target else null
        lookUntil = if (mode == SleepMode.TARGET && durationMs > 0) Clock.now() + durationMs else 0L
    }

    /** Shows prop [name] (attachment [attachment] or its own) in the slot named after it. */
    fun placeProp(
        track: Int,
        layer: Int,
        name: String,
        attachment: String?,
        mass: Float,
        scale: Float,
        offset: Vector2 = Vector2(),
        shift: Vector2 = Vector2(),
        angBias: Float = 0f,
        mixDuration: Float = 0f
    ) {
        props[name] = Prop(track, layer, name, attachment, mass, scale, offset, shift, angBias, mixDuration)
        spine.setAttachment(name, attachment ?: name)
    }

    fun removeProp(name: String) {
        props.remove(name) ?: return
        spine.setAttachment(name, "")
    }

    fun clearProps() {
        props.keys.toList().forEach { removeProp(it) }
    }

    fun hasProp(name: String): Boolean = props.containsKey(name)

    fun setHomeAnimations(animations: HomeAnimations?) {
        homeAnimations = animations
    }

    fun getAnimationMode(): String = animationMode

    fun setAnimationMode(mode: String) {
        animationMode = mode
    }

    /** A scene skeleton (skeletonInfo) is switched in. */
    fun isSpineLoaded(): Boolean = skeletonInfo != null

    /** The side (1 left, 2 right) that direction index [index] shows with the current facing. */
    fun getSide(index: Int): Int = if (direction == 2) index else ItemUtil.opposite(index)

    /** The current speed along the ground. */
    fun getSpeed(): Float = abs(vx)

    /** The name of the current angle: its 45-degree step, e.g. "180". */
    fun angleName(): String = AngleUtil.toDirection(currentAngle.toFloat()).toString()

    /** The animation (under the scene skeleton's walk) for the current angle. */
    fun spineAnimationName(): String = angleName()

    /**
     * The way back from a step of [length] world units at [angle] (0 right, 90 away from the
     * viewer): the actor's (x, z) minus it is where the step ends.
     */
    fun vectorAtAngle(angle: Int, length: Float): Vector2 {
        val radians = Math.toRadians(angle.toDouble())
        return Vector2((-cos(radians) * length).toFloat(), (-sin(radians) * length).toFloat())
    }

    /** Faces angle [angle] of the scene skeleton: its walk animation at that angle. */
    fun changeBaseAngle(angle: Int) {
        playAnimation(0, getFullAnimationName(AngleUtil.toDirection(angle.toFloat()).toString()), true)
    }

    /** Where the actor would go back to: its spot is good while he stands within the viewport. */
    fun returnInfo(): ReturnInfo = ReturnInfo(Spot(worldX >= getViewportSideWorldX(1) && worldX <= getViewportSideWorldX(2)))

    class ReturnInfo(private val spot: Spot) {
        fun spot(): Spot = spot
    }

    class Spot(private val good: Boolean) {
        fun isGood(): Boolean = good
    }

    /** Turns by playing the flip (rotation) toward [next], then calls [onDone]. */
    fun runFlipAnimation(isFront: Boolean, next: String, onDone: () -> Unit) {
        val name = if (next.endsWith("/45") || next.endsWith("/from_45")) {
            if (isFront) "rotation/45" else "rotation/from_45"
        } else {
            "rotation/0"
        }
        if (!spine.hasAnimation(name)) {
            onDone()
            return
        }
        playAnimation(0, name, false).runOnComplete { onDone() }
    }

    /** Faces the other way; a playing hand track follows the new side. */
    fun updateFlip() {
        direction = ItemUtil.opposite(direction)
        val hand = trackNames[1]
        if (hand.startsWith("tracks/hand/")) {
            playAnimation(1, hand.substringBeforeLast("/") + "/" + getHandSuffix(), trackEntries[1]?.loop ?: false)
        }
    }

    /** The hand track's side: "left" facing left, else "right". */
    fun getHandSuffix(): String = if (direction == 1) "left" else "right"

    open fun getBaseSpeed(): Float = defaultSpeed

    open fun getCurrentScale(): Float = scale

    open fun getMaxSpeed(): Float = runSpeed

    /** What the actor does on arriving home. */
    open fun createBehavior(): DelayActions.Behavior = DelayActions.DefaultBehavior()

    /** Coming out of the house (index [i] of the ways out): the actor's and the door's animation. */
    open fun getHomeOutSequence(i: Int): Pair<String, String> {
        return homeAnimations?.homeOut ?: Pair("home_out", "open_home_out")
    }

    /** Animations from which the actor's own transitions start. */
    open fun getExcludedAnimations(): Set<String> = emptySet()

    open fun getAnimationLength(animName: String): Float = spine.state.getAnimationDuration(animName)

    /** The skeleton is loaded: register its events. */
    protected open fun setupSkeleton() {}

    /** Applies [skinName] to the skeleton. */
    open fun updateSkin() {
        val skin = skinName ?: return
        spine.skeleton.setSkin(skin)
        spine.skeleton.setToSetupPose()
    }

    /** Clears what the actor keeps between scenes. */
    protected open fun resetState() {}

    override fun onSetup() {
        super.onSetup()
        setupSkeleton()
        updateSkin()
    }

    override fun resetActor() {
        super.resetActor()
        clearProps()
        startSleep(SleepMode.RANDOM)
        resetState()
    }

    override fun getAngleByAnimation(anim: String, animationTrackTime: Float, animationDuration: Float): Int {
        if (skeletonInfo == null) return super.getAngleByAnimation(anim, animationTrackTime, animationDuration)
        return anim.substringAfterLast("/").toIntOrNull() ?: 0
    }

    /** A scene skeleton's animation ("mushrooms/walk/0") moves as the actor's own ("walk/0") does. */
    override fun getAnimationSpeed(name: String, animTime: Float): Float {
        val info = skeletonInfo ?: return super.getAnimationSpeed(name, animTime)
        return super.getAnimationSpeed(name.removePrefix(info.name + "/"), animTime)
    }

    override fun onUpdate(delta: Float) {
        super.onUpdate(delta)
        if (lookUntil != 0L && Clock.now() >= lookUntil) startSleep(SleepMode.RANDOM)
    }

    /** The actor has been added to the stage (the hook under the name the people's actors override). */
    protected open fun doStageAdded() {}

    /** The actor has been removed from the stage. */
    protected open fun doStageRemoved() {}

    override fun doAdded() {
        super.doAdded()
        doStageAdded()
    }

    override fun doRemoved() {
        super.doRemoved()
        doStageRemoved()
    }

    /** The inertia distance of [animName] (computeInertiaDistance), under the name grandpa's actor uses. */
    protected fun getAnimationDuration2(animName: String, inertia: Float, frameDelta: Float): Float = computeInertiaDistance(animName, inertia, frameDelta)

    /** Comes out of the house the [index]th way, the door opening with it. */
    class HomeExitScript(private val actor: BaseActor, private val index: Int = 0) : DelayActions.Behavior() {
        override fun play() {
            val sequence = actor.getHomeOutSequence(index)
            actor.trackAngle?.getDuration()?.let { setDuration(it) }
            actor.isVisible = true
            getActions().queue.setAnimation(0, sequence.first, false)
            actor.arena.doorController.playAnimation(sequence.second, getActions().params.timeScale())
        }
    }
}
