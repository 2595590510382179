package movement

/** Shows or hides the actor. */
class ShowAction(private val visible: Boolean) : ScriptAction() {
    override fun begin() {
        script!!.actor.isVisible = visible
        finish()
    }
}
