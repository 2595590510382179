package idle

import animal.script.CatPose
import app.village.DogActor
import app.village.DogBase
import util.RandomUtil

/** The dog sits, lies down on its paws for one of its lying idles and sits up again. */
class DogLieScript : DogBase() {
    override fun onEnter() {
        setAnimationPose(CatPose.SIT)
        enqueueCommand(LieDown(true))
        addPlayAnimation(RandomUtil.pick(DogActor.lieDown))
        enqueueCommand(LieDown(false))
        onScriptFinished()
    }
}
