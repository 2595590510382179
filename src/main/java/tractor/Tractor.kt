package tractor

import app.actor.SpineActor
import app.landscape.LandscapeView
import scripting.Script

/** The tractor. Started, it drives through the village now and then, each time after a pause. */
class Tractor(view: LandscapeView) : SpineActor(view) {
    init {
        name = "tractor"
        skeletonName = "tractor"
        atlasName = "tractor"
        attachmentNames = arrayOf("tractor.skel")
    }

    override fun start() {
        runScript(TractorScript { it.drive() })
    }

    override fun doScriptFinish(script: Script) {
        if (!script.isCancelled) start()
    }
}
