package idle

import animal.script.CatPose
import app.village.DogBase

/** The dog sits and howls one to three times. */
class DogHowlScript : DogBase() {
    override fun onEnter() {
        setAnimationPose(CatPose.SIT)
        enqueueCommand(HowlAction(random.nextInt(1, 4)))
        onScriptFinished()
    }
}
