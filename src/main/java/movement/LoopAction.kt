package movement

/** Starts the script over: once the queue is empty, its onStart runs again. */
class LoopAction : ScriptAction() {
    override fun begin() {
        script!!.restart()
        finish()
    }
}
