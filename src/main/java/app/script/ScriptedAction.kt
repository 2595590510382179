package app.script

import village.ScriptSpineActor

/**
 * A script that performs one action on its actor and stays on it afterwards: isDone tells the
 * action has been performed and the actor is free for the next script.
 */
abstract class ScriptedAction(id: String) : ScriptSpineActor(id) {
    var isDone = false
        protected set
}
