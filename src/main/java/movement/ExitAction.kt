package movement

/**
 * The actor exits the script that reaches this: the script ends, as at a StopScript, and the
 * actor hears that it has left (LandscapeActor.exited).
 */
class ExitAction : ScriptAction() {
    override fun begin() {
        val s = script!!
        finish()
        s.finish()
        s.actor.exited()
    }
}
