package scene

import movement.ScriptAction
import village.ScriptSpineActor

/** A script that runs [action] on its actor and ends with it. */
class ScriptFinisher(private val action: ScriptAction) : ScriptSpineActor("finisher") {
    override fun onStart() {
        enqueueCommand(action)
        onScriptFinished()
    }
}
