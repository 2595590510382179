// Stand-in for the engine's task that downloads a landscape's skeleton: like SpineLoadTask, it
// delivers [obj], a loaded SpineObject for [url], on the next frame.
package yo.lib.mp.gl.landscape.core

import rs.core.task.Task
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import scene.PlayableScene

class SpineDownloadForLandscapeTask(
    landscape: PlayableScene,
    atlasName: String,
    attachmentNames: Array<String>,
    url: String,
    flags: Int,
) : Task() {
    private val load = SpineLoadTask(landscape.renderer, landscape.spineContext, url, atlasName, attachmentNames)

    val obj: SpineObject? get() = load.obj

    override fun doStart() {
        load.onFinishSignal.add<Any?> { if (!isFinished) done() }
        load.start()
    }

    override fun doCancel() = load.cancel()
}
