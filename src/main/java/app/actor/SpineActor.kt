/*
 * Wraps a Spine skeleton as a landscape actor: it loads the skeleton once, tracks the actor's
 * activity, drives animation tracks and links other actors' skeletons into its slots. loadAsync
 * and loadSkeleton must run on the renderer thread. They share one load task, copy the loaded
 * skeleton into the existing SpineObject, measure bounds, and then run the one-time setup hooks
 * and the entered signal. The activity moves from goingActivity to activity to finished through
 * setters that reject overwrites and send the change signal, with runBatched merging a group of
 * changes into one signal. Each frame, tick drives onUpdate and an idle timer, and the landscape
 * context's changes refresh the color transform.
 */
package app.actor

import app.cats.ScriptPairSync
import app.landscape.LandscapeView
import color.concatColorTransforms
import color.createColorTransform
import color.setColorTint
import config.AppConfig as GlobalOptions
import geom.Vector2
import hash.NameHash
import orientation.DirectionResolver
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Layout
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import timer.Timer
import util.ItemUtil as DirectionUtil
import util.FloatInterval
import village.ScriptSpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.context.computeColorTransform
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Local alias: getDirectionSuffix and adjustDirection call it to turn a direction index into its
 * opposite.
 */
private fun DirectionUtil.mirror(index: Int) = opposite(index)
/**
 * Local alias for the global debug flag; clearTracks2 reads it.
 */
private val GlobalOptions.isDebug get() = debug
/**
 * Array view of a vector; getMirroredBonePosition reads and writes element 0 through it.
 */
private val Vector2.values get() = toArray()

/**
 * The actor is interactive from construction and is not disposed on exit. The secondary
 * constructor builds a fresh SpineObject from the landscape's renderer and spine context.
 */
open class SpineActor(landscapeView: LandscapeView, spineObject: SpineObject) : LandscapeActor(landscapeView, spineObject) {
    // Stored by setDirectionMode and returned by getDirectionMode.
    enum class RotationMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    // Read from the village script's params in computeInertiaDistance, where INERTIA multiplies
    // the distance by 1.35.
    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }
    // The same object that is handed to LandscapeActor as content. loadSkeleton fills it with
    // copyFrom instead of replacing it, so existing references to it stay in use.
    @get:JvmName("spineValue") val spine: SpineObject = spineObject
    // Dispatched only after the first successful load, because the loaded flag guards it in
    // loadAsync.
    private val enteredSignal: Signal = Signal(false)
    // Dispatched on changes to activity, goingActivity or activityFinished, unless runBatched is
    // active.
    private val changeSignal: Signal = Signal(false)
    // An activity that has been requested but not yet entered. enterGoingActivity, or setActivity
    // with the same value, clears it.
    @get:JvmName("goingActivityValue") var goingActivity: String? = null
        private set
    @get:JvmName("activityValue") var activity: String? = null
        private set
    // Set by finishActivity and cleared by resetActivity. Setting it to true a second time throws.
    private var activityFinished = false
    // resetActor sets this flag and activate clears it.
    private var pseudoHidden = false
    private var hidden = false
    private var standing = false
    private var hasTurnAnimation = false
    private var has45Animation = false
    private var lightMode = false
    // The idle timer. tick checks it every frame and nulls it once it expires.
    private var pendingTimer: Timer.Delay? = null
    // True between setReleaseCallback and finishLoading. While it is true, tick drops an expired
    // idle timer without starting a new one.
    private var loading = false
    private var releaseCallback: (() -> Unit)? = null
    // Turned into a name suffix by getDirectionSuffix and into a track time by syncTrackDirection.
    // adjustDirection mirrors it depending on direction.
    @get:JvmName("directionIndexValue") @set:JvmName("directionIndexValue") var directionIndex = 0
    private var debugTracks = false
    // Set once, inside the first successful loadAsync callback, so later loads skip the setup
    // steps.
    private var loaded = false
    // loadSkeleton builds the archive path as landscape.dirUrl + "/" + skeletonName + ".zip".
    @get:JvmName("skeletonNameValue") @set:JvmName("skeletonNameValue") var skeletonName: String = ""
    @get:JvmName("atlasNameValue") @set:JvmName("atlasNameValue") var atlasName: String = ""
    @set:JvmName("attachmentNamesValue") var attachmentNames: Array<String> = arrayOf()
    // Starts at 2. setFlipValue sets flipX only for the value 1. Its sign is one factor of the
    // scale in attachActor.
    private var flipValue = 2
    private var colorUpdateEnabled = true
    // Keyed by actor name. An entry's obj stays null until the child skeleton has been put into
    // the slot.
    private val attachedActors = HashMap<String, Attachment>()
    // Prefix for names such as "walk/end", which getEndAnimation and getAnimationSpeed build from
    // it.
    @get:JvmName("baseAnimationValue") @set:JvmName("baseAnimationValue") var baseAnimation = "walk"
    @set:JvmName("defaultSpeedValue") var defaultSpeed = 1f
    @get:JvmName("walkSpeedValue") @set:JvmName("walkSpeedValue") var walkSpeed = 100f
    @get:JvmName("runSpeedValue") @set:JvmName("runSpeedValue") var runSpeed = 200f
    @get:JvmName("turnRateValue") @set:JvmName("turnRateValue") var turnRate = 50f
    @get:JvmName("stopRateValue") @set:JvmName("stopRateValue") var stopRate = 35f
    @get:JvmName("idleSpeedValue") @set:JvmName("idleSpeedValue") var idleSpeed = 20f
    @get:JvmName("slowSpeedValue") @set:JvmName("slowSpeedValue") var slowSpeed = 20f
    private var directionMode = RotationMode.BY_DIRECTION
    // Parallel arrays for the five tracks, indexed by track number. playAnimation and
    // setAnimationFrame write both arrays, stopAnimation clears only the entry, and clearTracks2
    // resets both.
    @get:JvmName("trackEntriesValue") val trackEntries: Array<SpineTrackEntry?> = arrayOfNulls(5)
    @get:JvmName("trackNamesValue") val trackNames: Array<String> = Array(5) { "" }
    private val animationTypes: Map<String, Any> = emptyMap()
    // Bounds in milliseconds, inclusive, for the idle timer. createTimer uses runDelay when the
    // landscape context mode equals 4 and idleDelay otherwise.
    private var idleDelay: LongRange = LongRange(20000L, 30000L)
    private var runDelay: LongRange = LongRange(20000L, 30000L)
    // Set by attachActor on the child and cleared by detachActor, so isAttached and
    // detachFromParent follow it.
    private var parentActor: SpineActor? = null
    // Only setScaleFactor writes it.
    @get:JvmName("speedScaleValue") var speedScale = 0f
    private var contentLayout: Layout? = null
    // Asked first by getAnimationSpeed. A NaN result falls through to the built-in rules.
    @set:JvmName("speedFunctionValue") var speedFunction: ((String, Float) -> Float)? = null
    // When set, its name prefixes the names made by getFullAnimationName and setStand. Its speed
    // replaces defaultSpeed unless that speed is NaN.
    @get:JvmName("skeletonInfoValue") @set:JvmName("skeletonInfoValue") var skeletonInfo: SkeletonInfo? = null
    // Shared by repeated loadSkeleton calls until the task fails or is cancelled. doDispose
    // cancels it.
    private var loadTask: Task? = null
    // Shows the pivot spot even when the global option is off.
    private var spotVisible = false

    /**
     * The line that traces this actor's path while shown, else null.
     */
    var trace: TraceLine? = null
    /**
     * The pair scene the actor plays in, else null; the scene clears it when the actor leaves it.
     */
    var scene: ScriptPairSync? = null
    /**
     * Nesting depth of [runBatched]; change notifications are sent only at depth 0.
     */
    private var batchDepth = 0
    // When set, computeBounds poses the skeleton in this looping animation before measuring.
    @set:JvmName("initialAnimationValue") var initialAnimation: String? = null
    // Applied by computeBounds only while the skeleton has an empty skin name.
    private var defaultSkin: String? = null

    // Runs for both constructors before any load.
    init {
        isInteractive = true
        toDisposeOnExit = false
    }

    // Builds its own SpineObject from the landscape's renderer and spine context.
    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.renderer, landscapeView.landscape.spineContext)) {
    }

    // Skeletons without a "pivot" slot are left alone. Otherwise the slot gets the "spot_red"
    // attachment when the global option or spotVisible is on, and an empty name otherwise.
    private fun updatePivotSpot() {
        val spine = spine
        if (!spine.skeleton.hasSlot("pivot")) return
        spine.setAttachment("pivot", if (GlobalOptions.showActorPivots.value || spotVisible) "spot_red" else "")
    }

    /**
     * Dispatches the change signal unless inside [runBatched].
     */
    private fun dispatchChange() {
        if (batchDepth == 0) changeSignal.dispatch(this)
    }

    // Nested calls only deepen the count. Callers such as resetActivity and enterGoingActivity
    // dispatch once after the block, so several setter calls produce a single change signal.
    private fun runBatched(block: () -> Unit) {
        batchDepth += 1
        block()
        batchDepth -= 1
    }

    // The element must be a SpineActor or check throws. Ready means the skeleton has a non-null,
    // valid texture, and the skeleton is then required to be loaded.
    private fun isSkeletonReady(e: DisplayObject): Boolean {
        check(e is SpineActor)
        val spine = e.spine
        val texture = spine.texture
        if (texture == null || !texture.isValid()) return false
        check(spine.isLoaded)
        return true
    }

    /**
     * Loads the skeleton if needed and calls [callback] once it is loaded.
     * Returns null when the skeleton was already loaded.
     */
    fun loadAsync(callback: ((SpineActor) -> Unit)? = null): Task? {
        // A loaded skeleton gets the callback at once, in the same call, and no task is returned.
        if (spine.isLoaded) {
            callback?.invoke(this)
            return null
        }
        // The first completed load runs the setup in a fixed order: onLandscapeLoaded, ticker,
        // hiding, the loaded flag, onSetupActor, and then the entered signal. Later completions
        // only run the callback.
        return loadSkeleton {
            // The callback is posted to the landscape thread controller, so the actor may have
            // been disposed in the meantime.
            if (!isDisposed) {
                if (!loaded) {
                    onLandscapeLoaded(landscape.info)
                    ticker = landscape.renderer.ticker
                    setVisible(false)
                    loaded = true
                    onSetupActor()
                    enteredSignal.dispatch(this)
                }
                callback?.invoke(this)
            }
        }
    }

    /**
     * Must run on the renderer thread. Repeated calls share one task unless it failed or was
     * cancelled: the callback is posted after the skeleton copy and runs only if it loaded.
     */
    private fun loadSkeleton(onLoaded: () -> Unit): Task {
        // Loading into a disposed landscape is refused with IllegalArgumentException before the
        // thread assertion.
        if (landscape.isDisposed) throw IllegalArgumentException("Failed requirement.")
        landscape.renderer.thread.assertCurrent()
        val task = loadTask
        // A task is reused while it is running or after it succeeded. A finished task that failed
        // or was cancelled falls through and is replaced by a new one.
        if (task != null && (task.isSuccess || !task.isFinished)) {
            if (task.isFinished) {
                // The task already succeeded, so the callback is only posted; it runs only if the
                // skeleton is loaded by then.
                landscape.threadController.post { if (spine.isLoaded) onLoaded() }
                return task
            }
            // The task is still running, so the callback is queued on its finish signal. It is
            // still skipped when the load did not produce a loaded skeleton.
            task.onFinishSignal.add { landscape.threadController.post { if (spine.isLoaded) onLoaded() } }
            return task
        }
        val fullName = landscape.dirUrl + "/" + skeletonName + ".zip"
        val isAssetPath = fullName.startsWith("assets://")
        val task2: Task = if (isAssetPath) SpineLoadTask(landscape.renderer, landscape.spineContext, fullName, atlasName, attachmentNames) else SpineDownloadForLandscapeTask(landscape, atlasName, attachmentNames, fullName, 0)
        // Only a successful, uncancelled task with a non-null result is applied. The copy happens
        // on the thread controller and is skipped if the actor is disposed by then.
        task2.setOnFinishCallbackFun {
            if (!task2.isCancelled && task2.isSuccess) {
                val obj = if (isAssetPath) (task2 as SpineLoadTask).obj else (task2 as SpineDownloadForLandscapeTask).obj
                if (obj != null) {
                    landscape.threadController.post {
                        if (!this.isDisposed) {
                            this.spine.copyFrom(obj)
                            spine.scale = 1.0001f
                            spine.isPlaying = true
                            // Bounds are measured from the new skeleton before onLoaded runs, so
                            // callbacks already see the updated width and hit rectangle.
                            updateBounds()
                            onLoaded()
                        }
                    }
                }
            }
        }
        task2.start()
        // Stored after start so that later loadSkeleton calls can join this task.
        loadTask = task2
        return task2
    }

    fun requireSkeletonInfo(): SkeletonInfo {
        // Throws IllegalStateException when no skeleton info is set.
        return skeletonInfo ?: throw IllegalStateException("Required value was null.")
    }

    fun getStopRate(): Float {
        return stopRate
    }

    // Hides the actor, clears the hidden flag, marks it pseudo-hidden, sets pseudoZ to NaN and
    // clears any activity, which may send one change signal.
    open fun resetActor() {
        setVisible(false)
        setHidden(false)
        pseudoHidden = true
        pseudoZ = Float.NaN
        resetActivity()
    }

    // Insets the world x of viewport sides 1 and 2 by 50 each. For example, sides at 0 and 1000
    // give the interval 50..950.
    fun getCornerPosition(): FloatInterval {
        val leftX = getViewportSideWorldX(1)
        val rightX = getViewportSideWorldX(2)
        return FloatInterval(leftX + 50f, rightX - 50f)
    }

    fun getGoingActivity(): String? {
        return goingActivity
    }

    /**
     * If [activity] or [goingActivity] or [activityFinished] is set, makes reset.
     */
    fun resetActivity() {
        // Returns early when nothing is set, so a reset of an idle actor neither logs nor signals.
        if (activity == null && goingActivity == null && !activityFinished) return
        log("resetActivity() for " + this.name)
        // Each of the three setters would dispatch on its own; inside the batch they stay quiet,
        // and the single dispatch after the block reports the reset.
        runBatched {
            setActivity(null)
            setGoingActivity(null)
            setActivityFinished(false)
        }
        dispatchChange()
    }

    fun getDirectionIndex(): Int {
        return directionIndex
    }

    /**
     * Should be used to get skeleton specific animations depending on direction.
     */
    fun getDirectionSuffix(): String {
        // With direction 2 the index is used as is; otherwise it is mirrored. Any index that maps
        // to neither 1 nor 2 gets the "_left" suffix. For example, direction 2 and index 2 give
        // "_right", while index 0 gives "_left".
        val direction = direction
        var suffix = getSideSuffix(if (direction == 2) directionIndex else DirectionUtil.mirror(directionIndex))
        if (suffix == "") suffix = "_left"
        return suffix
    }

    /**
     * @param name Derivative animation name, e.g. "idle/0"
     * @return Full animation name, e.g. "walk/idle/0"
     */
    fun getFullAnimationName(name: String): String {
        // With skeleton info named "x" and baseAnimation "walk", the name "idle/0" becomes
        // "x/walk/idle/0". Without skeleton info it becomes "walk/idle/0".
        val info = skeletonInfo
        val baseAnim = if (info == null) baseAnimation else info.name + "/" + baseAnimation
        return "$baseAnim/$name"
    }

    // Called once from the first completed loadAsync, with onSetup always running before
    // onAfterSetup.
    protected open fun onSetupActor() {
        onSetup()
        onAfterSetup()
    }

    /**
     * Called right after [onSetup], for subclasses that hook in under this name.
     */
    protected open fun onAfterSetup() {}

    fun getTurnRate(): Float {
        return turnRate
    }

    open fun getBaseAnimation(): String {
        return baseAnimation
    }

    // The base actor has no offset for any animation.
    open fun getAnimationOffset(animName: String): Vector2? {
        return null
    }

    fun getBaseAnimationName(): String {
        return baseAnimation
    }
    @get:JvmName("baseAnimationNameValue") val baseAnimationName: String get() = getBaseAnimationName()

    /**
     * Wait until the skeleton is loaded and run [s].
     */
    fun runScriptLoaded(s: Script, callback: ((Script) -> Unit)? = null) {
        // loadAsync runs this only if the actor was alive when the load finished; the check here
        // repeats that guard before the script starts.
        loadAsync {
            if (!isDisposed) {
                runScript(s, callback)
            }
        }
    }

    protected open fun onBeforeSetup() {}
    // The base actor returns 0 for every animation.
    open fun getAngleForAnimation(animName: String): Float {
        return 0f
    }

    // Attaches through the slot and bone both named "container".
    fun attachActor(actor: SpineActor, offsetX: Float = 0.0f, offsetY: Float = 0.0f) {
        attachActor(actor, "container", "container", offsetX, offsetY)
    }

    fun getSkeletonInfo(): SkeletonInfo? {
        return skeletonInfo
    }

    /**
     * Restarts the idle timer.
     */
    fun refreshTimer() {
        // Replaces any running timer with a new random delay from createTimer. It does nothing
        // after disposal.
        if (this.isDisposed) return
        pendingTimer = createTimer()
    }

    fun attachActor(actor: SpineActor, slotName: String, boneName: String, offsetX: Float = 0.0f, offsetY: Float = 0.0f) {
        // The scale is the product of the four DirectionUtil.sign factors (flip and direction of
        // both actors) times the ratio of their screen scales.
        val screenScaleRatio = actor.getScreenScale() / this.getScreenScale()
        val scale = (DirectionUtil.sign(flipValue) * DirectionUtil.sign(
            direction
        ) * DirectionUtil.sign(actor.flipValue) * DirectionUtil.sign(actor.direction)
                * screenScaleRatio)
        // Zero mass, angle bias and shear, no mixing, and the slot's own attachment discarded.
        // Only the offsets are taken from the caller.
        attachSkeleton(
            slotName,
            boneName,
            mass = 0f,
            scale = scale,
            angBias = 0f,
            sx = 0f,
            sy = 0f,
            x = offsetX,
            y = offsetY,
            mixDuration = 0f,
            discardSlot = true,
            actor
        )
        // The child is hidden on its own and linked back to this actor; detachActor later shows it
        // again and drops the link.
        actor.setVisible(false)
        actor.parentActor = this
    }

    fun getSpeedScale(): Float {
        return speedScale
    }

    fun setActivity(activity: String?) {
        // A pending going activity equal to the new value is cleared without a signal of its own;
        // the dispatch below, when the activity changes, covers it.
        if (goingActivity == activity) {
            runBatched {
                setGoingActivity(null)
            }
        }
        if (this.activity == activity) return
        log("activity=" + activity + " for " + this.name)
        // Only a change from null to a value, or from a value to null, is allowed. Replacing one
        // activity with another throws IllegalStateException.
        check(activity == null || this.activity == null) { "Unexpected activity overwrite, field=" + this.activity + ", value=" + activity + " for " + name }
        this.activity = activity
        dispatchChange()
    }

    fun getEnteredSignal(): Signal {
        return enteredSignal
    }

    fun setActivityFinished(b: Boolean) {
        // Marking the activity finished while it already is throws. Setting the same value
        // otherwise does nothing and sends no signal.
        val finished = activityFinished
        check (!finished || !b) { "Finishing activity for the second time for " + name }
        if (finished == b) return
        activityFinished = b
        dispatchChange()
    }

    fun getRunSpeed(): Float {
        return runSpeed
    }

    /**
     * Animation used while measuring the skeleton bounds.
     */
    fun setInitialAnimation(s: String?) {
        initialAnimation = s
    }

    fun attachSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: SpineActor
    ) {
        // The actor must have a name; a null name fails the cast.
        val name = actor.name as String
        val obj: SpineObject?
        if (isSkeletonReady(actor)) {
            obj = actor.spine
            spine.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        } else {
            obj = null
        }
        // Replaces any earlier entry under the same actor name.
        attachedActors[name] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    fun getDirectionMode(): RotationMode {
        return directionMode
    }

    fun setAnimationFrame(trackIndex: Int, name: String, frame: Int) {
        // Plays a non-looping animation, applies it with a zero update, seeks to frame/30 seconds
        // and stops the entry. For example, frame 15 lands at 0.5 s, and frame 0 keeps the start
        // pose.
        val entry = spine.setAnimation(trackIndex, name, false)
        trackNames[trackIndex] = name
        trackEntries[trackIndex] = entry
        spine.update(0f)
        if (frame != 0) {
            entry.trackTime = frame / 30f
        }
        entry.stop()
    }

    fun attachSkeleton(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        // Registers the actor by name only, then tries every pending entry, this one included,
        // against the siblings in the parent container.
        attachedActors[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachPendingActors()
    }

    fun getSpine(): SpineObject {
        return spine
    }

    fun setAnimationFrame(name: String, frame: Int = 0) {
        setAnimationFrame(0, name, frame)
    }

    // xLeft, width and height include both the content scale and the actor scale, while hitRect
    // uses only the content scale. For example, a width of 100 with content scale 0.5 and actor
    // scale 2 gives width 100 and a hit width of 50.
    fun updateBounds() {
        val bounds = computeBounds()
        val scale = content.scale
        xLeft = bounds.x * scale * this.scale
        width = bounds.width * scale * this.scale
        height = bounds.height * scale * this.scale
        hitRect = Rectangle(bounds.x * scale, bounds.y * scale, bounds.width * scale, bounds.height * scale)
    }

    open fun getEndAnimationName(): String {
        return getEndAnimation()
    }

    /**
     * The end animation under the name some subclasses override; [getEndAnimationName] returns it.
     */
    open fun getEndAnimation(): String {
        return "$baseAnimation/end"
    }

    // Empties the animation state with no mix time, returns the skeleton to its setup pose and
    // blanks both track arrays. It logs only when debug and debugTracks are both on.
    fun clearTracks2() {
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()
        trackNames.fill("")
        trackEntries.fill(null)
        if (GlobalOptions.isDebug) {
            if (debugTracks) {
                log("===  " + name + ": clear all tracks")
            }
        }
    }

    fun getContentLayout(): Layout? {
        return contentLayout
    }

    fun setAtlasName(atlasName: String) {
        this.atlasName = atlasName
    }

    /**
     * Measures the skeleton, temporarily applying [defaultSkin] and [initialAnimation] when set.
     */
    open fun computeBounds(): Rectangle {
        // The default skin is applied only while the current skin name is empty, and is put back
        // afterwards. With an initial animation, track 0 is cleared and the setup pose restored
        // after measuring, so anything playing on track 0 is dropped.
        val skin = spine.skeleton.skin
        val skinName = defaultSkin
        var skinChanged = false
        if (skin == "" && skinName != null) {
            spine.skeleton.skin = skinName
            skinChanged = true
        }
        val bounds: Rectangle
        val animation = initialAnimation
        if (animation != null) {
            spine.state.setAnimation(0, animation, true)
            spine.update(0f)
            bounds = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0f)
            spine.skeleton.setToSetupPose()
        } else {
            bounds = spine.getBounds(1)
        }
        if (skinChanged) {
            spine.skeleton.skin = skin
        }
        return bounds
    }

    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return null
    }

    fun setIdleSpeed(idleSpeed: Float) {
        this.idleSpeed = idleSpeed
    }

    // Does nothing when the actor is not attached.
    fun detachFromParent() {
        parentActor?.detachActor(this)
    }

    fun hasTurnAnimation(): Boolean {
        return hasTurnAnimation
    }

    fun setFlipValue(flipValue: Int) {
        // flipX becomes true only for the value 1; every other value clears it.
        if (this.flipValue == flipValue) return
        this.flipValue = flipValue
        flipX = flipValue == 1
    }

    fun detachActor(actor: SpineActor) {
        // The actor must have a parent, and removeSkeletonFromSlot throws when no entry exists
        // under its name.
        checkNotNull(actor.parentActor)
        val name = actor.name as String
        removeSkeletonFromSlot(name)
        actor.setVisible(true)
        actor.parentActor = null
    }

    fun has45Animation(): Boolean {
        return has45Animation
    }

    fun setSkeletonName(skeletonName: String) {
        this.skeletonName = skeletonName
    }

    fun dismiss() {
        // Cancels the running script, if any, before the reset.
        script?.cancel()
        resetActor()
    }

    fun getSlowSpeed(): Float {
        return slowSpeed
    }

    fun setLightMode(lightMode: Boolean) {
        // The color transform is recomputed only when the mode actually changes.
        if (this.lightMode == lightMode) return
        this.lightMode = lightMode
        updateColorTransform()
    }

    fun getWalkSpeed(): Float {
        return walkSpeed
    }

    fun setStopRate(stopRate: Float) {
        this.stopRate = stopRate
    }

    protected open fun canHandleRequest(request: String): Boolean {
        return false
    }

    fun getSpeedOrDefault(): Float {
        // A missing skeleton info, or a NaN speed in it, falls back to defaultSpeed.
        val speed = skeletonInfo?.speed ?: Float.NaN
        return if (speed.isNaN()) defaultSpeed else speed
    }
    @get:JvmName("speedOrDefaultValue") val speedOrDefault: Float get() = getSpeedOrDefault()

    fun setSpeedFunction(speedFunction: ((String, Float) -> Float)?) {
        this.speedFunction = speedFunction
    }

    protected open fun onSetup() {}

    open fun getDirectionVector(): Vector2 {
        // The vector is (sign of direction, 0).
        return Vector2(DirectionUtil.sign(direction), 0f)
    }

    fun setGoingActivity(activity: String?) {
        // The same rule as setActivity: only a change to or from null is allowed, and a different
        // pending activity makes this throw.
        if (goingActivity == activity) return
        log("goingActivity=" + activity + " for " + this.name)
        check(activity == null || goingActivity == null) { "Unexpected goingActivity overwrite, field=" + goingActivity + ", value=" + activity + " for " + name }
        goingActivity = activity
        dispatchChange()
    }

    protected open fun onLandscapeLoaded(landscapeInfo: LandscapeInfo) {}

    fun startActivity(activityId: String, script: Script) {
        // An activity that is already current is not requested again. Otherwise setGoingActivity
        // throws if another activity is pending. resetActivity is passed as the script callback.
        if (activity != activityId) {
            setGoingActivity(activityId)
        }
        runScript(script) { resetActivity() }
    }

    fun setPseudoHidden(pseudoHidden: Boolean) {
        this.pseudoHidden = pseudoHidden
    }

    protected open fun onShown() {}

    fun setDirectionIndex(index: Int) {
        // Only stores the value; no track is resynced here.
        if (directionIndex == index) return
        directionIndex = index
    }

    /**
     * Called when the idle timer expires while the actor has no activity and no script.
     */
    protected open fun onIdleTimeout(seconds: Float) {}

    fun hasActivity(): Boolean {
        // Ignores activityFinished, unlike isActivity.
        return activity != null || goingActivity != null
    }

    fun syncTrackDirection(track: SpineTrackEntry) {
        syncTrackDirection(track, directionIndex)
    }

    fun enterGoingActivity() {
        // Throws when the actor is disposed or nothing is pending. If the pending activity is
        // already current, the method returns and goingActivity stays set.
        check(!isDisposed)
        val going = goingActivity ?: error("goingActivity is null on enter for " + name)
        if (activity == going) return
        log("enterGoingActivity() value=" + goingActivity + " for " + name)
        // setActivity already clears goingActivity because the two are equal, so the following
        // setGoingActivity call changes nothing. The single dispatch after the batch reports the
        // switch.
        runBatched {
            setActivity(goingActivity)
            setGoingActivity(null)
        }
        dispatchChange()
    }

    /** The same as [enterGoingActivity]. */
    fun enterActivity() = enterGoingActivity()

    fun isActivity(activityId: String): Boolean {
        // Returns false once the activity is finished, even if it is still set.
        return (activity == activityId || goingActivity == activityId) && !activityFinished
    }

    fun syncTrackDirection(track: SpineTrackEntry, index: Int) {
        // The track time is 0 when the adjusted index is 2, and half the duration otherwise. For
        // example, a 2 s track is moved to 1 s.
        track.trackTime = if (adjustDirection(index) == 2) 0f else 0.5f * track.trackDuration
    }

    fun setColorUpdateEnabled(enabled: Boolean) {
        colorUpdateEnabled = enabled
    }

    fun hasAttachedActor(actor: SpineActor): Boolean {
        // An actor without a name counts as not attached.
        return attachedActors[actor.name ?: return false] != null
    }

    fun setTurnRate(turnRate: Float) {
        this.turnRate = turnRate
    }

    /**
     * Attaches skeletons of registered actors that were not ready when registered.
     */
    fun attachPendingActors() {
        // Only entries with a null obj are tried. Each one is matched by name hash against the
        // children of the parent, which must be a DisplayObjectContainer or the cast throws.
        for ((key, value) in attachedActors) {
            if (value.obj == null) {
                val container = parent as DisplayObjectContainer
                val nameHash = NameHash.of(key)
                val child = container.children.find { it.nameHash == nameHash }
                if (child != null && isSkeletonReady(child)) {
                    check(child is SpineActor)
                    val obj = child.spine
                    spine.attachSkeletonToSlot(
                        value.slot,
                        value.bone,
                        value.mass,
                        value.scale,
                        value.angBias,
                        value.sx,
                        value.sy,
                        value.x,
                        value.y,
                        value.mixDuration,
                        value.discardSlot,
                        obj
                    )
                    // Recording the object keeps this entry from being attached again on the next
                    // pass.
                    value.obj = obj
                }
            }
        }
    }

    fun isAttached(): Boolean {
        return parentActor != null
    }

    fun setBaseAnimation(baseAnimation: String) {
        this.baseAnimation = baseAnimation
    }

    // Syncs playback and subscribes to landscape context changes and to the pivot option;
    // doRemoved unsubscribes from both.
    override fun doAdded() {
        super.doAdded()
        spine.isPlaying = isPlay
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        GlobalOptions.showActorPivots.add(::onShowActorPivotsChange)
    }

    override fun doDispose() {
        super.doDispose()
        // Cancels a load still in flight. Callbacks that are already posted check isDisposed
        // themselves.
        loadTask?.cancel()
        loadTask = null
    }

    override fun doPlayChange(b: Boolean) {
        // Uses isPlay rather than b, and does nothing unless the content is a SpineObject.
        if (content !is SpineObject) return
        spine.isPlaying = isPlay
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        GlobalOptions.showActorPivots.remove(::onShowActorPivotsChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The event must carry a LandscapeContextDelta, or the cast throws. Only changes to all
        // values or to the light refresh the color.
        val delta = e?.delta as LandscapeContextDelta
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivotSpot()
    }

    fun finishActivity() {
        // Does nothing without an activity. A second finish of the same activity throws in
        // setActivityFinished.
        if (activity == null && goingActivity == null) return
        setActivityFinished(true)
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun setSkeletonInfo(skeletonInfo: SkeletonInfo?) {
        this.skeletonInfo = skeletonInfo
    }

    override fun exited() {
        super.exited()
    }

    fun getActivity(): String? {
        return activity
    }

    fun isPseudoHidden(): Boolean {
        return pseudoHidden
    }

    protected fun setIdleDelay(delay: LongRange) {
        this.idleDelay = delay
    }

    fun getAngleForAnimation2(animName: String): Int {
        // With direction 1, names ending "/45" map to 135, "/from_45" to 225, and "/0" or an angle
        // of 0 to 180. The result is then wrapped into 0..359; for example, direction 2 with an
        // angle of -90 gives 270.
        var angle = getAngleByAnimation(animName)
        if (direction == 1) {
            angle = if (animName.endsWith("/45")) {
                135
            } else if (animName.endsWith("/from_45")) {
                225
            } else {
                if (animName.endsWith("/0") || angle == 0) {
                    180
                } else angle
            }
        }
        angle += 360
        angle %= 360
        return angle
    }

    fun setScaleFactor(scaleFactor: Float) {
        speedScale = scaleFactor
    }

    fun getTrackAngle(track: SpineTrackEntry): Int {
        // A track without an animation name gives 0.
        val animationName = track.animationName ?: return 0
        return getAngleForAnimation2(animationName)
    }

    fun isHidden(): Boolean {
        return hidden
    }
    @get:JvmName("isHiddenValue") val isHidden: Boolean get() = isHidden()

    fun setRunSpeed(runSpeed: Float) {
        this.runSpeed = runSpeed
    }

    fun getCurrentAngle(): Int {
        // Uses the name recorded for track 0, which is empty after clearTracks2.
        return getAngleForAnimation2(trackNames[0])
    }
    @get:JvmName("currentAngleValue") val currentAngle: Int get() = getCurrentAngle()

    fun isStanding(): Boolean {
        return standing
    }
    @get:JvmName("isStandingValue") val isStanding: Boolean get() = isStanding()

    fun setAttachmentNames(attachmentNames: Array<String>) {
        this.attachmentNames = attachmentNames
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    open fun getAngleByAnimation(
        anim: String,
        animationTrackTime: Float = 0.0f,
        animationDuration: Float = 1.0f
    ): Int {
        return 0
    }

    fun setDefaultSkin(skinName: String?) {
        defaultSkin = skinName
    }

    fun getTrackSpeed(track: SpineTrackEntry): Int {
        // Returns getAngleByAnimation for the track's name, time and duration, and 0 when the
        // track has no animation name.
        val animationName = track.animationName ?: return 0
        return getAngleByAnimation(animationName, track.trackTime, track.trackDuration)
    }

    fun setHidden(b: Boolean) {
        // Logs only when the flag changes to false.
        if (hidden != b) {
            hidden = b
            if (!b) log("hidden")
        }
    }

    fun setDirectionMode(mode: RotationMode) {
        directionMode = mode
    }

    fun getTrackNames(): Array<String> {
        return trackNames
    }

    fun setStand(angle: Int = -1) {
        // An angle of -1 means the current track-0 angle; any other value is wrapped, so -90
        // becomes 270. DirectionResolver supplies the idle suffix and the direction. If the
        // skeleton lacks that idle animation, "default" is frozen on track 0 instead.
        standing = true
        val angle2 = if (angle != -1) (angle + 360) % 360 else getCurrentAngle()
        val d = DirectionResolver.resolve(angle2)
        val skinName = d.first
        val direction = d.second
        val info = skeletonInfo
        val animationName = if (info == null) "idle/$skinName" else info.name + "/idle/" + skinName
        setDirection(direction)
        setAnimationFrame(if (!spine.state.hasAnimation(animationName)) "default" else animationName)
    }

    fun getTrackEntries(): Array<SpineTrackEntry?> {
        return trackEntries
    }

    open fun getWalkAnimations(): Set<String> {
        // The two sets share "stand" and "rotation/0", which the union keeps once.
        return makeAnimationSet("walk") + makeAnimationSet("run")
    }

    fun setStanding(standing: Boolean) {
        this.standing = standing
    }

    fun getAtlasName(): String {
        return atlasName
    }

    fun setContentLayout(contentLayout: Layout?) {
        this.contentLayout = contentLayout
    }

    fun getAttachedActors(): HashMap<String, Attachment> {
        return attachedActors
    }

    fun setSlowSpeed(slowSpeed: Float) {
        this.slowSpeed = slowSpeed
    }

    fun getMirroredBonePosition(name: String): Vector2 {
        // Multiplies the bone's x by DirectionUtil.sign(direction), so the position follows the
        // way the actor faces.
        val pos = this.getBonePosition(name)
        pos.values[0] = pos.values[0] * DirectionUtil.sign(direction)
        return pos
    }

    /**
     * Called after an animation is set on a track.
     * @param trackIndex
     * @param data
     * @param entry the entry that was on the track before, if any
     */
    open fun onTrackStart(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {}

    fun setWalkSpeed(walkSpeed: Float) {
        this.walkSpeed = walkSpeed
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Throws when no attachment is registered under the name.
        val attachment = checkNotNull(attachedActors.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    fun getBonePosition(name: String): Vector2 {
        // Scales the skeleton-space bone position by the actor's own scale.
        return spine.getBonePosition(name).times(this.scale)
    }

    fun setDefaultSpeed(speed: Float) {
        defaultSpeed = speed
    }

    override var visible: Boolean
        get() = super.visible
        set(b) {
            // Setting the same value returns early. Becoming visible while on stage refreshes the
            // color, which may have gone stale while hidden.
            if (super.isVisible() == b) return
            super.visible = b
            if (b && this.stage != null) {
                updateColorTransform()
            }
        }
    @JvmName("setVisibleValue") fun setVisible(b: Boolean) { visible = b }

    fun getWorldBonePosition(name: String): Vector2 {
        // Adds the actor's world position to the mirrored bone position.
        return getMirroredBonePosition(name).plus(this.worldPositionXY)
    }

    fun playAnimation(
        trackIndex: Int,
        name: String,
        doAnimationLoop: Boolean = false
    ): SpineTrackEntry {
        // The previous entry is captured before it is replaced, so that onTrackStart can receive
        // it.
        val prevTrack = trackEntries[trackIndex]
        val trackEntry = spine.state.setAnimation(trackIndex, name, doAnimationLoop)
        trackEntry.timeScale = GlobalOptions.timeScale
        // Zero mix time switches animations with no blend. The zero update applies the new pose at
        // once, before onTrackStart.
        trackEntry.mixDuration = 0f
        trackEntries[trackIndex] = trackEntry
        spine.update(0f)
        trackNames[trackIndex] = name
        trackEntries[trackIndex] = trackEntry
        onTrackStart(
            trackIndex,
            AnimationData(
                name,
                doAnimationLoop
            ),
            prevTrack
        )
        return trackEntry
    }

    /** Stops where it is, standing. */
    fun stop() {
        // Zeroes the horizontal speed and freezes the idle pose for the current angle.
        vx = 0f
        setStand()
    }

    // Resets the skeleton for showing: playback on, culling on, post-update listeners removed,
    // tracks cleared. Then it sets the color, zero speed, visibility and the onShown hook, and
    // finally the flags, turn capabilities, pivot spot and onBeforeSetup.
    fun activate() {
        val spine = spine
        spine.isPlaying = true
        spine.setUseCulling(true)
        spine.onPostUpdate.removeAll()
        clearTracks2()
        updateColorTransform()
        vx = 0f
        setVisible(true)
        onShown()
        // Assigned directly, so the setHidden logging is skipped.
        hidden = true
        pseudoHidden = false
        updateTurnFlags()
        updatePivotSpot()
        onBeforeSetup()
    }

    // onUpdate gets the frame time in seconds. An expired timer is dropped; while loading no new
    // one starts. An idle actor with no script gets onIdleTimeout after loading, and no new timer
    // is made here. A busy actor restarts the timer.
    override fun tick(delta: Long) {
        super.tick(delta)
        onUpdate(delta / 1000f)
        val timer = pendingTimer
        if (timer != null && timer.isExpired()) {
            pendingTimer = null
            if (!loading) {
                if (activity == null && script == null) {
                    loadAsync {
                        // Converts the delay to seconds; for example, 25000 ms becomes 25.
                        onIdleTimeout(timer.durationMs / 1000f)
                    }
                    return
                }
                refreshTimer()
            }
        }
    }

    fun isDebugTracks(): Boolean {
        return debugTracks
    }
    @get:JvmName("isDebugTracksValue") val isDebugTracks: Boolean get() = isDebugTracks()

    fun stopAnimation(trackIndex: Int, mixDuration: Float = 0f) {
        // Mixes track index out over mixDuration and empties its entry slot; the recorded name
        // stays.
        spine.state.setEmptyAnimation(trackIndex, mixDuration)
        trackEntries[trackIndex] = null
    }

    fun getIdleSpeed(): Float {
        return idleSpeed
    }

    private fun createTimer(): Timer.Delay {
        // Both default ranges are 20000..30000 ms, so the mode only matters once setIdleDelay
        // changes idleDelay.
        return Timer.Delay(if (landscape.context.mode == 4) Random.nextLong(
            runDelay
        ) else Random.nextLong(idleDelay))
    }

    fun getFlipValue(): Int {
        return flipValue
    }

    // Derived from which animations the skeleton has, so activate recomputes the flags after each
    // show.
    fun updateTurnFlags() {
        hasTurnAnimation = spine.state.hasAnimation("walk/turn") || spine.state.hasAnimation("walk/0_to_45") || spine.state.hasAnimation(
            "walk/0_to_45_left"
        )
        has45Animation = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
    }

    fun getSkeletonName(): String {
        return skeletonName
    }

    fun finishLoading() {
        // Throws unless setReleaseCallback started a load. The callback runs once and is then
        // dropped.
        check(loading)
        loading = false
        val callback = releaseCallback
        callback?.invoke()
        releaseCallback = null
    }

    /**
     * Mirrors [index] unless the actor faces direction 1.
     */
    fun adjustDirection(index: Int): Int {
        // Direction 1 keeps the index; any other direction gets its opposite.
        return if (direction == 1) index else DirectionUtil.mirror(index)
    }

    fun getCurrentTrack(): SpineTrackEntry {
        // Throws IllegalStateException when track 0 is empty.
        return trackEntries[0] ?: throw IllegalStateException("Required value was null.")
    }
    @get:JvmName("currentTrackValue") val currentTrack: SpineTrackEntry get() = getCurrentTrack()

    fun checkActivity(activityId: String): Boolean {
        // When a subclass accepts the request, the request must be the current or pending
        // unfinished activity, or check throws.
        val can = canHandleRequest(activityId)
        check(!can || isActivity(activityId))
        return can
    }

    open fun resetDirection() {
        // Only resets directionIndex to 0.
        setDirectionIndex(0)
    }

    @get:JvmName("currentProgressValue") val currentProgress: Float get() = getCurrentProgress()

    fun getCurrentProgress(): Float {
        // Reads track 0 from the animation state and passes trackTime/trackDuration to
        // getAnimationSpeed, so the result is a speed, not a fraction. A track without an entry or
        // a name gives 0.
        val entry = spine.state.getCurrent(0)?: return 0F

        val name = entry.animationName?: return 0F
        return getAnimationSpeed(
            name,
            entry.trackTime / entry.trackDuration
        )
    }

    fun setReleaseCallback(releaseCallback: () -> Unit) {
        // Throws while another load is open, then marks the actor as loading until finishLoading.
        check(!loading)
        this.releaseCallback = releaseCallback
        loading = true
    }

    open fun updateColorTransform() {
        // Depth is worldZ divided by the projection's pivotZ. In light mode, a "light" transform
        // is computed, fs is tinted white and the two are combined into fs; otherwise the context
        // computes fs directly.
        if (!colorUpdateEnabled) return
        val z = this.worldZ / landscapeView.projection.pivotZ
        val fs = content.requestColorTransform()
        if (lightMode) {
            val candle = createColorTransform()
            context.computeColorTransform(candle, z, "light")
            setColorTint(fs, 0xFFFFFF)
            concatColorTransforms(fs, candle, fs)
        } else {
            landscapeView.context
                .computeColorTransform(fs, z)
        }
        content.applyColorTransform()
    }

    /**
     * @param name
     * @param animTime - animation progress from 0 to 1, track.trackTime / track.trackDuration
     */
    protected open fun getAnimationSpeed(
        name: String,
        animTime: Float
    ): Float {
        // The speed function wins when it returns a value that is not NaN. After that, turn, end,
        // finish, stop and "rotation/0" give 0; walk gives walkSpeed times the speed or default;
        // run gives runSpeed; rotation/45 gives 2|t-0.5|. For example, walkSpeed 100 with default
        // speed 1 gives 100, and t=0.25 gives 0.5.
        val sf = speedFunction
        if (sf != null) {
            val speed = sf.invoke(name, animTime)
            if (!speed.isNaN()) {
                return speed
            }
        }
        if (name.endsWith("/turn")) return 0.0f
        if (listOf("$baseAnimation/end", "$baseAnimation/finish", "$baseAnimation/stop", "rotation/0")
                .contains(name)
        ) return 0.0f
        return if (name.startsWith("walk") || name.endsWith("walk/") || name == getBaseAnimation()) {
            walkSpeed * getSpeedOrDefault()
        } else if (name.startsWith("run")) {
            runSpeed
        } else if (listOf("rotation/45", "rotation/from_45").contains(name)) {
            2 * kotlin.math.abs(
                animTime - 0.5f
            )
        } else {
            0.0f
        }
    }

    /**
     * Starts the actor's own behaviour; the base actor has none.
     */
    open fun start() {}

    /**
     * Runs the actor's test scene; the base actor has none.
     */
    open fun runTest() {}

    /**
     * A task that finishes once the actor has settled: its unfinished skeleton load, or null when
     * there is nothing to wait for.
     */
    open fun createSettleTask(): Task? {
        // A finished task, whether it succeeded or failed, counts as nothing to wait for.
        return loadTask?.takeUnless { it.isFinished }
    }

    /**
     * Called on every frame with the frame time in seconds.
     */
    protected open fun onUpdate(delta: Float) {}

    /**
     * The length in seconds of animation [animName].
     */
    open fun getAnimationDuration2(animName: String): Float {
        // Asks the animation state for the duration of the named animation.
        return spine.state.getAnimationDuration(animName)
    }

    protected fun computeInertiaDistance(animName: String, inertia: Float, frameDelta: Float): Float {
        // Only scripts of the village carry inertia data; other scripts give no inertia distance.
        val script = getScript() as? ScriptSpineActor ?: return 0f
        // For example, inertia 2, duration 1 and speed 100 give factor 1 and length 100.5; a frame
        // of 0.016 s gives 1.608, and INERTIA scales that to about 2.17.
        val animationSpeedScale = 1 / 2f
        val factor = animationSpeedScale * inertia
        val animationDuration = spine.getState().getAnimationDuration(animName)
        val animationSpeed = script.getAnimationSpeed(0, animName)
        val length = animationDuration * animationSpeed + 0.5f
        if (!(length > 1e-6f)) {
            error("probably animation $animName not found")
        }
        var distance = factor * length * frameDelta
        when (script.params.inertiaMode) {
            InertiaMode.INERTIA -> distance *= 1.35f
            InertiaMode.NO_INERTIA -> {}
        }
        return distance
    }

    // Keeps the attachSkeletonToSlot arguments, so that a child that was not ready can be attached
    // later with the same values. obj stays null until then.
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    companion object {
        /**
         * Builds the transition and pose names for one prefix; "stand" and "rotation/0" are shared
         * by every prefix.
         */
        private fun makeAnimationSet(prefix: String): Set<String> {
            return setOf(
                "$prefix/turn", "$prefix/start", "$prefix/stop",
                "$prefix/end", "$prefix/finish", "$prefix/stay", "stand", "$prefix/default",
                "$prefix/0", "rotation/0"
            )
        }

        /**
         * 1 gives "_left", 2 gives "_right", and any other value gives the empty string.
         */
        fun getSideSuffix(side: Int): String {
            return when (side) {
                1 -> "_left"
                2 -> "_right"
                else -> ""
            }
        }
    }
}
