package cat

import anim.AnimationNames
import animal.script.AnimalBase
import animal.script.CatPose
import app.landscape.LandscapeView
import app.cats.currentScript
import app.village.DogPose
import config.AppConfig
import movement.ScriptAction
import scripting.Script
import village.ScriptSpineActor

/** A village cat: the "cat" skeleton; once started it lives on its own through its CatScript. */
class Cat(view: LandscapeView) : AnimalBase(view) {
    init {
        name = "cat"
        skeletonName = "cat"
        atlasName = "cat"
        attachmentNames = arrayOf("cat.skel")
    }

    override fun createPoseMotion(pose: CatPose): ScriptAction = DogPose(pose)

    override fun start() {
        if (AppConfig.actorsPaused.value) return
        runScript(CatScript { it.enterScene() })
    }

    override fun runTest() {
        runScript(CatTestbedScript())
    }

    /**
     * What a partner waits for before joining the cat in a scene: the step that the script the cat
     * runs now is busy with; a cat busy with none (null) can be joined at once.
     */
    val waitTarget: Script?
        get() = (checkNotNull(currentScript) { "cat runs no script" } as? ScriptSpineActor)?.controller?.current

    companion object {
        /** The sitting idles in which the cat makes a sound. */
        val IDLE_SOUNDS = AnimationNames.build("sit/meow_", 3, 1)
    }
}
