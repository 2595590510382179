package movement

/** Ends the script that reaches it. */
class StopScript : ScriptAction() {
    override fun begin() {
        finish()
        script!!.finish()
    }
}
