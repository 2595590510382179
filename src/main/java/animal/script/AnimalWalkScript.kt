/*
 * Walks the animal toward targetX by running a GoToTargetScript, then queues a callback that calls
 * exited() once the animal is past the off-viewport edge it faces.
 */
package animal.script

import script.Action
import util.ItemUtil
import yo.nativeland.village.ActivityResult
import village.SceneRoot

class AnimalWalkScript(private val targetX: Float) : ScriptDog("animalWalk") {
    override fun onActivity(id: String): ActivityResult {
        return ActivityResult.PASS
    }

    private fun exitIfPastEdge(it: Action) {
        val targetX = animal.getOffViewportWorldX(animal.direction)
        // Exits only when worldX minus the edge has the same sign as ItemUtil.sign(direction),
        // meaning the animal is beyond that edge.
        if ((animal.worldX - targetX) * ItemUtil.sign(animal.direction) > 0) {
            animal.exited()
        }
    }

    override fun onEnter() {
        setAnimationPose(CatPose.STAND)
        runScript(GoToTargetScript(SceneRoot(targetX)))
        addCallbackNow {
            exitIfPastEdge(it)
        }
        onScriptFinished()
    }

}
