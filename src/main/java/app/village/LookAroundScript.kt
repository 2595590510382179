package app.village

import animal.script.CatPose

/** On arrival the dog stands and sniffs around once. */
class LookAroundScript : DogBase() {
    override fun onEnter() {
        setAnimationPose(CatPose.STAND)
        addPlayAnimation("idle/sniffing")
        onScriptFinished()
    }
}
