package idle

import animal.script.CatPose
import app.village.DogActor
import app.village.DogBase
import util.RandomUtil

/** The dog sits down and plays one of its sitting idles. */
class DogSitScript : DogBase() {
    override fun onEnter() {
        setAnimationPose(CatPose.SIT)
        addPlayAnimation(RandomUtil.pick(DogActor.sitIdle))
        onScriptFinished()
    }
}
