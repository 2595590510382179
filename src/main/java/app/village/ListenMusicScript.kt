package app.village

import animal.script.CatPose
import util.RandomUtil

/** At the bench the dog sits and listens while the music plays, then stands up again. */
class ListenMusicScript : DogBase() {
    override fun onEnter() {
        setAnimationPose(CatPose.SIT)
    }

    override fun onUpdate() {
        if (runner.hasListeners("music_play")) {
            addPlayAnimation(RandomUtil.pick(DogActor.sitIdle))
            return
        }
        setAnimationPose(CatPose.STAND)
        onScriptFinished()
    }
}
