// Stand-in for the engine's playable landscape: the host of one landscape's views and parts on
// the simulated clock. attach() inits it once (doInit), starts the parts of its views and plays;
// detach() stops them; dispose() runs doDispose, which disposes the parts. trace() lines go to
// the onTrace listeners (the start prints them).
package scene

import app.landscape.LandscapeView
import render.Renderer
import render.SimulatedClock
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class ThreadController {
    fun post(block: () -> Unit) = SimulatedClock.runNextFrame(block)
}

class LandscapeMemory {
    private val timestamps = mutableMapOf<String, Long>()

    fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

    fun setTimestamp(key: String, time: Long) {
        timestamps[key] = time
    }
}

open class PlayableScene {
    var info = LandscapeInfo()
    var renderer = Renderer()
    var dirUrl = ""
    val context = LandscapeContext()
    val threadController = ThreadController()
    val onTrace get() = context.onTrace
    val views = mutableListOf<LandscapeView>()
    /** The landscape's clips: clip name -> names of its children. */
    val library = mutableMapOf<String, List<String>>()
    var isDisposed = false
        private set
    var isInited = false
        private set
    var isAttached = false
        private set
    var isPlay = false
        private set

    val spineContext get() = context.spineManager

    /** The projection of the landscape's first view. */
    val projector get() = view.projection

    /** What the landscape remembers between runs: named timestamps (epoch ms; 0 = never). */
    val memory = LandscapeMemory()

    /** Whether taps on the landscape's actors are handled. */
    var isTapEnabled = true

    /** The landscape's origin in world space (x, z). */
    val origin = geom.Vector2()

    /** The barrier (fence) across the landscape; hidden unless the landscape shows it. */
    val barrier = rs.lib.mp.pixi.DisplayObject().apply {
        name = "barrier"
        isVisible = false
    }

    /** The first view added to the scene; a plain one is made and added when there is none. */
    val view: LandscapeView
        get() = views.firstOrNull() ?: LandscapeView(this).also { addToScene(it) }

    fun addToScene(view: LandscapeView) {
        views.add(view)
        trace("view added")
        if (isAttached) view.layerContainer.attach(view)
    }

    fun trace(line: String) = context.trace(line)

    fun init() {
        if (isInited) return
        isInited = true
        doInit()
    }

    fun attach() {
        if (isAttached) return
        init()
        isAttached = true
        views.toList().forEach { it.layerContainer.attach(it) }
        views.forEach { it.layerContainer.setShown(true) }
        setPlay(true)
    }

    fun detach() {
        if (!isAttached) return
        setPlay(false)
        views.forEach { it.layerContainer.setShown(false) }
        views.forEach { it.layerContainer.detach() }
        isAttached = false
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) return
        isPlay = play
        views.forEach { it.layerContainer.setPlaying(play) }
        doPlayChange(play)
    }

    fun applyInfoDelta(delta: LandscapeInfoDelta) = views.forEach { it.layerContainer.knownDelta(delta) }

    /** The first part that takes [command] handles it. */
    fun handleCommand(command: String?): Boolean = views.any { it.layerContainer.runCommand(command) }

    fun dispose() {
        if (isDisposed) return
        detach()
        doDispose()
        isDisposed = true
    }

    protected open fun doInit() {}

    protected open fun doPlayChange(playing: Boolean) {}

    protected open fun doDispose() {
        views.forEach { it.layerContainer.dispose() }
        views.clear()
        renderer.dispose()
    }
}
