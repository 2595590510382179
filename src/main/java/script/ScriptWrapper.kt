package script

import village.SceneRoot
import village.SceneRootImpl
import village.ScriptSpineActor

/**
 * Runs scene root [root] as a script: the actor goes to the root (Action.Target), or, for an
 * enabled fallback root, leaves the activity it was in.
 */
class ScriptWrapper(private val root: SceneRoot) : ScriptSpineActor("wrapper") {
    override fun onStart() {
        if (root is SceneRootImpl) {
            if (root.isEnabled) actor.resetActivity()
        } else {
            runScript(Action.Target(root))
        }
        onScriptFinished()
    }
}
