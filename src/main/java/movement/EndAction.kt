package movement

import script.Action

/** Ends the script's part in a pair scene: the script's onFinish hears it, and the script goes on. */
class EndAction : ScriptAction() {
    override fun begin() {
        val s = script!!
        finish()
        s.onFinish.dispatch(Action.FinishEvent(s))
    }
}
