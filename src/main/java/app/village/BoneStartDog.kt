/*
 * Starts a dog's bone dig: onEnter picks one of several start animations at random and queues them
 * as commands, and most of the time it ends with the bone held in the dog's mouth. Every start
 * animation is a BoneSoundAnimation, which turns the animation's "snd" spine events into a dog
 * sound chosen by season.
 */
package app.village

import movement.AnimationAction
import movement.AttachmentCommand
import script.Action
import util.RandomUtil
import village.ScriptSpineActor
import kotlin.random.Random

class BoneStartDog : DogBase() {
    /**
     * Returns zero for every pair, so this script overrides DogBase's blend table and cuts between
     * animations instantly.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        return 0.0f
    }

    override fun onEnter() {
        // This 20% branch queues no idle, mouth attachment or showBone callback, so the mouth
        // item and bone location are left unchanged.
        if (Random.nextFloat() < 0.2f) {
            enqueueCommand(BoneSoundAnimation(RandomUtil.pick(arrayOf("scene/digs/bone_start_happy_back_lick", "scene/digs/bone_start_happy_back_sniff"))))
            onScriptFinished()
        } else {
            // This is an even split, so the plain and the happy start each get 40% of all entries
            // (80% × 50%).
            val plainStart = Random.nextBoolean()
            val animName = if (plainStart) "scene/digs/bone_start" else "scene/digs/bone_start_happy"
            enqueueCommand(BoneSoundAnimation(animName))

            enqueueCommand(AnimationAction("idle/default"))
            enqueueCommand(AttachmentCommand("mouth", "bone_1"))
            // Sets the mouth item to BONE and clears the bone's ground location, since the dog now
            // carries it.
            addCallbackNow(this::showBone)
            onScriptFinished()
        }
    }

    private fun showBone(c: Action) {
        dog.setMouthItem(DogActor.MouthItem.BONE)
        dog.setBone(null)
    }

    inner class BoneSoundAnimation(animName: String) : AnimationAction(animName) {
        init {
            setEventCallback { playBoneSound(it) }
        }

        private fun playBoneSound(sound: String) {
            if (sound == "snd") {
                // Winter picks from the winter sound list; any other season id uses the normal
                // list.
                val winter = script.landscape.context.seasonInfo.seasonId == "winter"
                this@BoneStartDog.sensor.playSound(RandomUtil.pick(if (winter) DogActor.winterSoundNames() else DogActor.soundNames()))
            }
        }
    }
}

/** The landscape of the script running an action; throws while no script runs it. */
private val ScriptSpineActor?.landscape get() = this!!.landscape
