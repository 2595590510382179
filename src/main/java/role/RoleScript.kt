package role

import village.Person
import village.ScriptSpineActor

/**
 * Runs the role that a scene hands out: the script of [role], with this script's flags, and ends
 * with it. A synced role waits until the role can be taken (isAvailable) before it runs.
 */
class RoleScript(private val role: Person) : ScriptSpineActor("role") {
    var isSynced = false

    override fun onStart() {
        if (isSynced && !role.isAvailable()) return
        val script = role.createScript()
        (script as? ScriptSpineActor)?.flags = flags
        runScript(script)
        onScriptFinished()
    }

    override fun onUpdate() {
        restart()
    }
}
