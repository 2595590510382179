package village.cat.action

import script.Action
import util.RandomUtil
import village.ScriptSpineActor

/** The cat does one of its sitting actions, drawn at random: idling, licking its front or its back. */
class CatActionTask : ScriptSpineActor("cat_action") {
    override fun onStart() {
        val actions: Array<() -> Action> = arrayOf(::CatIdleAction, ::CatLickFrontAction, ::CatLickBackAction)
        runScript(RandomUtil.pick(actions)())
        onScriptFinished()
    }
}
