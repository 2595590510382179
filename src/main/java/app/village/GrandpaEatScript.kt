package app.village

import animal.script.CatPose
import movement.AttachmentCommand as MouthMovement

/**
 * A dog script that eats the sausage in its mouth. It clears the mouth item, stands, plays the
 * eating animation with no blending, clears the item again through a callback and then finishes.
 */
class GrandpaEatScript: DogBase() {

    override fun getBlendTime(cur: String, next: String): Float {
        return 0f
    }

    override fun onSetup() {
        getDog().setMouthItem(DogActor.MouthItem.NONE)
    }

    override fun onEnter() {
        setPose(CatPose.STAND)
        enqueueCommand(MouthMovement("mouth", ""))
        playAnimation("grandpa/eat/eat_one_sosiska")
        addCallbackNow { getDog().setMouthItem(DogActor.MouthItem.NONE) }
        onScriptFinished()
    }

    companion object {

    }
}
