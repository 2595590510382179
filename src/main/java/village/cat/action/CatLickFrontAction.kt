/*
 * Front-licking action for the cat, with weight 0.8: start queues the sit pose and then the start
 * clip, each loop replays the loop clip, and end plays the end clip.
 */
package village.cat.action

import animal.script.CatPose
import cat.Cat
import village.ActorAction

class CatLickFrontAction :ActorAction() {
    init {
        setWeight(0.8f)
    }


    val cat: Cat
        get() = getActor() as Cat

    override fun onEnd() {
        val endLickFront = "sit/lick_front_end"
        addPlayAnimationBlendless(endLickFront)
    }

    override fun onLoop() {
        val loop = "sit/lick_front_loop"
        addPlayAnimationBlendless(loop)
    }


    override fun onStart() {
        enqueueCommand(cat.getPoseMotion(CatPose.SIT))
        val start = "sit/lick_front_start"
        addPlayAnimationBlendless(start)
    }

}

// The lick's own spelling of the script's actor.
private fun ActorAction.getActor() = actor
