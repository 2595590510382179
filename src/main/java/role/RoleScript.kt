package role

import movement.RunScript
import script.Action
import village.Person
import village.ScriptSpineActor

/**
 * Runs the role that a scene hands out: the actor goes to the role's place (flag 1 puts it there
 * at once), then the script of [role] runs there, with this script's flags, and this ends with it.
 * A synced role waits until the role can be taken (isAvailable) before it goes. At the place the
 * actor enters the activity it was going to ([sceneName]), unless the role's script has entered
 * it itself in its first frame.
 */
class RoleScript(private val role: Person) : ScriptSpineActor("role") {
    var isSynced = false

    override fun onStart() {
        if (isSynced && !role.isAvailable()) return
        if (hasFlag(1)) {
            // Placed at once, the actor that the arena reset comes on stage (spawns) there.
            if (!actor.isHidden) actor.activate()
            role.placeActor(actor)
            runRole()
        } else {
            runScript(Action.Target(role, runsRole = false)) { runRole() }
        }
    }

    override fun onUpdate() {
        restart()
    }

    private fun runRole() {
        val script = role.createScript()
        (script as? ScriptSpineActor)?.flags = flags
        enqueueCommand(PlayRole(script))
        onScriptFinished()
    }

    /** Runs the role's script; after its first frame the actor enters the activity if it is still going to it. */
    private inner class PlayRole(script: Action) : RunScript(script) {
        private var first = true

        override fun doScriptTick(delta: Long) {
            super.doScriptTick(delta)
            if (!first) return
            first = false
            val scene = sceneName
            if (isRunning && scene != null && actor.goingActivity == scene) actor.enterGoingActivity()
        }
    }
}
