// Stand-in for the engine's frame loop: one simulated clock that everything runs on. Time moves
// only when the host calls advance(); each frame runs the queued next-frame calls, then every
// enabled frame ticker, then the timers that are due.
package render

import rs.core.event.Signal

object SimulatedClock {
    @JvmStatic
    var now: Long = 0
        private set

    private val nextFrame = mutableListOf<() -> Unit>()
    internal val tickers = mutableListOf<FrameTicker>()
    internal val frameListeners = mutableListOf<(Long) -> Unit>()

    fun runNextFrame(block: () -> Unit) {
        nextFrame.add(block)
    }

    fun onFrame(listener: (Long) -> Unit) = frameListeners.add(listener)

    fun removeFrameListener(listener: (Long) -> Unit) = frameListeners.remove(listener)

    /** Runs frames of [frameMs] until [ms] have passed. */
    fun advance(ms: Long, frameMs: Long = 16) {
        var left = ms
        while (left > 0) {
            val step = minOf(frameMs, left)
            frame(step)
            left -= step
        }
    }

    fun frame(delta: Long) {
        now += delta
        val queued = nextFrame.toList()
        nextFrame.clear()
        queued.forEach { it() }
        tickers.toList().forEach { if (it.isEnabled && !it.isDisposed) it.tick(delta) }
        frameListeners.toList().forEach { it(delta) }
    }
}

/** Dispatches the frame delta (Long ms) on [onTick] each simulated frame while enabled. */
class FrameTicker internal constructor() {
    val onTick = Signal()
    var isEnabled = true
        private set
    var isDisposed = false
        private set

    init {
        SimulatedClock.tickers.add(this)
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun tick(delta: Long) = onTick.dispatch(delta)

    fun dispose() {
        isDisposed = true
        onTick.removeAll()
        SimulatedClock.tickers.remove(this)
    }
}

object FrameTickers {
    fun create(renderer: Renderer): FrameTicker = FrameTicker()
}

class RenderThread {
    fun assertCurrent() {}
}

/** The renderer stand-in: nothing is drawn; it owns the main ticker. */
class Renderer {
    val ticker = FrameTicker()
    val thread = RenderThread()
    var isDisposed = false
        private set

    fun runNextFrame(block: () -> Unit) = SimulatedClock.runNextFrame(block)

    /** Asks for a redraw; nothing is drawn here, the frames run on the clock anyway. */
    fun requestRender() {}

    fun dispose() {
        isDisposed = true
        ticker.dispose()
    }
}
