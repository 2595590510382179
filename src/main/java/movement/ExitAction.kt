package movement

/** The actor leaves the landscape (LandscapeActor.exited). */
class ExitAction : ScriptAction() {
    override fun begin() {
        val actor = script!!.actor
        finish()
        actor.exited()
    }
}
