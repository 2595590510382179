package movement

import script.Action

/**
 * Runs [child] on the script's actor, ticking it on every frame, and ends when it has ended;
 * [onDone] then gets it. Cancelling this cancels the child.
 */
open class RunScript(private val child: Action, private val onDone: ((Action) -> Unit)? = null) : ScriptAction() {
    /** The script this runs. */
    val childScript: Action get() = child

    override val name: String
        get() = "run(${child.javaClass.simpleName})"

    override fun begin() {
        if (child.host == null) child.host = host
        // An action run as a sub-script plays on the script that runs it.
        if (child is ScriptAction && child.script == null) child.script = script
        child.start()
        checkChild()
    }

    override fun doScriptTick(delta: Long) {
        child.tick(delta)
        checkChild()
    }

    override fun doScriptCancel() {
        child.cancel()
    }

    private fun checkChild() {
        if (!child.isFinished || isFinished) return
        onDone?.invoke(child)
        finish()
    }
}
