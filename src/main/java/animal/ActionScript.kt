package animal

import animal.script.ScriptDog
import script.Action
import village.ScriptSpineActor

/** Runs [action] as a script of its own on the animal, with this script's flags, and ends with it. */
class ActionScript(private val action: Action) : ScriptDog("action") {
    override fun onStart() {
        (action as? ScriptSpineActor)?.flags = flags
        enqueueCommand(action)
        onScriptFinished()
    }
}
