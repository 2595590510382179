// Stand-in for the engine's landscape part: a node of a landscape's part tree. Attached to a
// view it makes its root (createRoot, kept as container) inside its parent's, runs its load task,
// then onInit, createLabel, its children, doAfterAttach, onLayout and a full onUpdate; context
// changes come to onUpdate. detach() runs onFinish and doDetach; dispose() runs onDispose once
// inited. Effects added on display objects are recorded (effects) and traced.
package landscape

import app.landscape.LandscapeView
import rs.core.event.DeltaEvent
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.PlayableScene
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import rs.lib.mp.pixi.DisplayObject as Node

/** An effect (light, ground, snow, colour...) put on [target] at distance [distance]. */
class Effect(val target: Node, val distance: Float, val name: String)

open class DisplayObject(name: String? = null) {
    open var name: String? = name
    var parent: DisplayObject? = null
        private set
    private val childList = mutableListOf<DisplayObject>()
    val children: List<DisplayObject> get() = childList
    open var z = 0f
    open var scale = 1f
    private var hostView: LandscapeView? = null
    private var root: Node? = null
    /** The clip found in the view's library for this part's name, or null. */
    var mc: Node? = null
        private set
    val effects = mutableListOf<Effect>()
    private var loadTask: Task? = null
    var isLoaded = false
        private set
    var isInited = false
        private set
    var isStarted = false
        private set
    var isPlaying = false
        private set
    var isShown = false
        private set
    var isActive = true
        private set
    var isDisposed = false
        private set

    val view: LandscapeView get() = checkNotNull(hostView) { "part $name is not attached" }
    val landscape: PlayableScene get() = view.scene
    val context: LandscapeContext get() = landscape.context
    /** The stage the part plays on: its landscape, whose thread controller runs posted work. */
    val stage: PlayableScene get() = landscape
    val model get() = view.model
    val info get() = landscape.info
    val renderer get() = landscape.renderer
    val container: DisplayObjectContainer
        get() = checkNotNull(root as? DisplayObjectContainer) { "part $name has no container root yet" }

    private val contextListener: (Any?) -> Unit = { e ->
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (isActive) onUpdate(delta)
    }

    fun add(part: DisplayObject) {
        childList.add(part)
        part.parent = this
        if (isStarted) part.attach(view)
    }

    fun remove(part: DisplayObject) {
        if (!childList.remove(part)) return
        part.detach()
        part.parent = null
    }

    fun setActive(active: Boolean) {
        isActive = active
    }

    /** Puts effect [name] on [target] at [distance]. */
    fun addEffect(target: Node, distance: Float, name: String) {
        effects.add(Effect(target, distance, name))
        landscape.trace("effect $name on ${target.name} (${this.name})")
    }

    /** Tints [target] with the landscape's colour at [distance]. */
    fun applyColor(target: Node, distance: Float) = addEffect(target, distance, "color")

    fun attach(view: LandscapeView) {
        if (isStarted || isDisposed) return
        hostView = view
        val clip = view.createClip(name ?: "")
        mc = clip
        val r = root ?: createRoot().also { root = it }
        ((parent?.root as? DisplayObjectContainer) ?: view.stage).addChild(r)
        val task = if (isLoaded) null else createLoadTask()
        if (task == null) {
            isLoaded = true
            start()
            return
        }
        loadTask = task
        task.onFinishSignal.add<Any?> {
            loadTask = null
            if (!isDisposed && hostView != null && root?.parent != null) {
                isLoaded = true
                start()
            }
        }
        task.start()
    }

    private fun start() {
        if (!isInited) {
            isInited = true
            onInit()
        }
        isStarted = true
        createLabel()
        childList.toList().forEach { it.attach(view) }
        context.onChange.add(contextListener)
        isPlaying = landscape.isPlay
        doAfterAttach()
        onLayout()
        onUpdate(LandscapeContextDelta(all = true))
        if (parent?.isShown == true) setShown(true)
    }

    fun detach() {
        loadTask?.cancel()
        loadTask = null
        root?.let { it.parent?.removeChild(it) }
        if (!isStarted) return
        childList.toList().forEach { it.detach() }
        context.onChange.remove(contextListener)
        isStarted = false
        onFinish()
        doDetach()
    }

    fun setPlaying(playing: Boolean) {
        isPlaying = playing
        childList.forEach { it.setPlaying(playing) }
    }

    fun setShown(shown: Boolean) {
        if (isShown == shown || !isStarted) return
        isShown = shown
        onShowChanged(shown)
        if (shown) doAppear() else doDisappear()
        childList.forEach { it.setShown(shown) }
    }

    fun knownDelta(delta: LandscapeInfoDelta) {
        onKnownDelta(delta)
        childList.forEach { it.knownDelta(delta) }
    }

    /** Offers [command] to this part, then to its children; true once one handles it. */
    fun runCommand(command: String?): Boolean = handleCommand(command) || childList.any { it.runCommand(command) }

    fun dispose() {
        if (isDisposed) return
        detach()
        childList.toList().forEach { it.dispose() }
        if (isInited) onDispose()
        isDisposed = true
        root?.dispose()
    }

    /** The part's root: its clip from the view's library, or an empty container. */
    protected open fun createRoot(): Node =
        (mc as? DisplayObjectContainer) ?: DisplayObjectContainer().also { it.name = name }

    protected open fun createLoadTask(): Task? = null

    protected open fun onInit() {}

    protected open fun onDispose() {}

    protected open fun onLayout() {}

    protected open fun onUpdate(delta: LandscapeContextDelta) {}

    protected open fun onFinish() {}

    protected open fun createLabel() {}

    protected open fun doAfterAttach() {}

    protected open fun doDetach() {}

    protected open fun doAppear() {}

    protected open fun doDisappear() {}

    protected open fun onShowChanged(shown: Boolean) {}

    protected open fun onKnownDelta(delta: LandscapeInfoDelta) {}

    open fun handleCommand(command: String?): Boolean = false
}
