package village

import cat.Cat
import script.Action

/**
 * A target off the screen on the side [cat] faces, as ActorTarget; the script that runs there on
 * arrival hands itself to [callback], which queues what happens next, and then ends.
 */
class CallbackActor(cat: Cat, private val callback: (ScriptSpineActor) -> Unit) :
    Person(cat.getOffViewportWorldX(cat.direction), cat.levelId) {
    override fun createScript(): Action = object : ScriptSpineActor("callback") {
        override fun onStart() {
            callback(this)
            onScriptFinished()
        }
    }
}
