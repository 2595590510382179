/*
 * Ends the bone dig: the dog stands, its mouth attachment is cleared, the bone_end scene plays,
 * and the bone is left on the ground in front of it.
 */
package app.village

import animal.script.CatPose
import movement.AttachmentCommand
import script.Action
import util.ItemUtil

class DigBoneEndDog : DogBase() {
    override fun getBlendTime(cur: String, next: String): Float {
        return 0f
    }

    override fun onEnter() {
        setPose(CatPose.STAND)
        enqueueCommand(AttachmentCommand("mouth", ""))
        playScript("scene/digs/bone_end")
        addCallbackNow(this::placeDogNearBone)
        onScriptFinished()
    }

    private fun placeDogNearBone(e: Action) {
        dog.setMouthItem(DogActor.MouthItem.NONE)
        // Places the bone 40 units ahead in the facing direction: with worldX 200 and a
        // directionSign of 1, it lands at x 240 on the dog's level.
        dog.setBone(DogActor.BoneLocation(dog.worldX + 40 * ItemUtil.directionSign(dog.direction), dog.levelId))
    }
}
