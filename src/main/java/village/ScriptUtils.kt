package village

import movement.ScriptAction

object ScriptUtils {
    /** The actions queued on [controller], the running one first. */
    @JvmStatic
    fun scriptsOf(controller: ScriptSpineActor.Controller): Iterable<ScriptAction> = controller.toList()
}
