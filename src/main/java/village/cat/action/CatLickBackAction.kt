/*
 * Back-licking action for the cat: start queues the sit pose and the start clip, and each loop
 * replays the loop clip. On end, a random draw chooses between the normal end clip and a fall clip
 * that is followed by setting the cat's pose to standing.
 */
package village.cat.action

import animal.script.CatPose
import cat.Cat
import random.RandomSource
import village.ActorAction

class CatLickBackAction:ActorAction() {
    init {
        setWeight(0.8f)
    }

    override fun onEnd() {
        // A draw below 0.5, such as 0.2, takes the fall path; 0.5 or more plays the normal end.
        if (0.5f > RandomSource.nextFloat()) {
            val fall = "sit/lick_back_fall"
            addPlayAnimationBlendless(fall)
            addCallbackNow {
                cat.pose = CatPose.STAND
            }
            return
        }
        val end = "sit/lick_back_end"
        addPlayAnimationBlendless(end)
    }

    override fun onLoop() {
        val lickBack = "sit/lick_back_loop"
        addPlayAnimationBlendless(lickBack)
    }

    val cat: Cat
        get() = getActor() as Cat

     override fun onStart() {
        enqueueCommand(cat.getPoseMotion(CatPose.SIT))
        val start = "sit/lick_back_start"
        addPlayAnimationBlendless(start)
    }

}

// The lick's own spellings of the script's actor and of a random draw.
private fun ActorAction.getActor() = actor
private fun RandomSource.nextFloat() = DefaultRandom.nextFloat()
