package app.village

import animal.script.AnimalBase
import animal.script.CatPose
import movement.ScriptAction

/**
 * Changes the animal's body into [pose]: it plays "pose_change/<from>_to_<to>" (for example
 * "pose_change/stand_to_sit") and holds the new pose once that has played. An animal already in
 * [pose] changes nothing. The dog and the cats change pose this way.
 */
class DogPose(private val pose: CatPose) : ScriptAction() {
    override val name: String
        get() = "pose($pose)"

    override fun begin() {
        val animal = script!!.actor as AnimalBase
        if (animal.pose == pose) {
            finish()
            return
        }
        val from = animal.pose.name.lowercase()
        script!!.queue.setAnimation(0, "pose_change/${from}_to_${pose.name.lowercase()}", false)
    }

    override fun update(dt: Float) {
        updateTrack(0, dt) { (script!!.actor as AnimalBase).pose = pose }
    }
}
