// Stand-in for the engine's skeleton load task: on the next frame it delivers [obj], a loaded
// SpineObject for [url] (see SpineObject for what a loaded skeleton holds).
package rs.lib.mp.spine

import render.Renderer
import render.SimulatedClock
import rs.core.task.Task

class SpineLoadTask(
    private val renderer: Renderer,
    private val context: SpineManager,
    val url: String,
    val atlasName: String,
    val attachmentNames: Array<String>,
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        SimulatedClock.runNextFrame {
            if (!isFinished) {
                obj = SpineObject(renderer, context).also { it.markLoaded(url) }
                done()
            }
        }
    }
}
