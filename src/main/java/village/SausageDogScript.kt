package village

import animal.script.GoToTargetScript
import app.cats.GrandpaFeedActivity
import app.village.DogBase
import movement.DelayAction

/**
 * The dog's part in grandpa's sausage scene [sceneName], which [arena]'s grandpa holds: the dog,
 * on its way to the scene, goes to its place there (put there at once with flag bit 1) and waits
 * until grandpa comes and the scene takes it over, or the scene is called off.
 */
open class SausageDogScript(flags: UInt, private val arena: VillageArena, sceneName: String) : DogBase() {
    init {
        this.flags = flags
        this.sceneName = sceneName
    }

    override fun onEnter() {
        val scene = arena.grandpa.scene as GrandpaFeedActivity
        val walk = GoToTargetScript(scene.ApproachWalk())
        walk.flags = flags
        runScript(walk)
    }

    override fun onUpdate() {
        if (dog.isActivity(sceneName!!)) {
            enqueueCommand(DelayAction(500L))
            return
        }
        onScriptFinished()
    }
}
