package cow

import animal.script.AnimalBase
import animal.script.ScriptDog
import app.landscape.LandscapeView
import scripting.Script

/**
 * The village cow. Started, it grazes on its spot and moos now and then. Its demo (and, with
 * debug logging, its test) grazes a moment and moos once; then the cow goes back to grazing.
 */
class Cow(view: LandscapeView) : AnimalBase(view) {
    init {
        name = "cow"
        skeletonName = "cow"
        atlasName = "cow"
        attachmentNames = arrayOf("cow.skel")
    }

    override fun start() {
        runScript(CowScript(true))
    }

    fun runDemo() {
        runScript(CowScript(false))
    }

    override fun runTest() {
        runScript(CowScript(false).apply { isDebugLogging = true })
    }

    override fun doScriptFinish(script: Script) {
        if (!script.isCancelled) start()
    }

    /** Grazing, then a moo: once, or over and over for the cow's [routine]. */
    private class CowScript(private val routine: Boolean) : ScriptDog("cow") {
        override fun onLoad() {
            if (!actor.isHidden) actor.activate()
        }

        override fun onUpdate() {
            addCallbackNow { queue.setAnimation(0, "graze", true) }
            setRandomDelay(GRAZE_SECONDS)
            addPlayAnimation("moo")
            if (!routine) onScriptFinished()
        }
    }

    companion object {
        /** Grazing lasts up to this many seconds between moos. */
        private const val GRAZE_SECONDS = 20
    }
}
