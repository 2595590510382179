/*
 * Idle action for the cat, with weight 0.5: on start it queues the sitting pose, and each loop
 * plays one animation picked at random from Cat.IDLE_SOUNDS, then waits a random time.
 */
package village.cat.action

import animal.script.CatPose
import util.RandomUtil as RandomChoice
import cat.Cat
import random.RandomSource
import village.ActorAction

class CatIdleAction:ActorAction() {
    init {
        setWeight(0.5f)
    }

    val cat: Cat
        get() = getActor() as Cat

     override fun onLoop() {
        val animation = RandomChoice.pick(Cat.IDLE_SOUNDS)
        addPlayAnimationBlendless(animation)
        // The delay is 5000 times the draw, truncated to Long; a draw of 0.3 waits 1500.
        addDelay((5000 * RandomSource.nextFloat()).toLong())
    }

    override fun onStart() {
        enqueueCommand(cat.getPoseMotion(CatPose.SIT))
    }
}

// The idle's own spellings of the script's actor and of a random draw.
private fun ActorAction.getActor() = actor
private fun RandomSource.nextFloat() = DefaultRandom.nextFloat()
