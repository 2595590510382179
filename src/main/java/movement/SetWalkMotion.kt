package movement

/** Makes the actor's walks use [motion] ("walk" or "run"). */
class SetWalkMotion(private val motion: String) : ScriptAction() {
    override fun begin() {
        script!!.actor.baseAnimation = motion
        finish()
    }
}
