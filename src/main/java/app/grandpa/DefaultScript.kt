package app.grandpa

import character.BaseActor
import script.DelayActions

/** Grandpa comes out of the house, stands a while in front of it and goes back in. */
class DefaultScript : GrandpaBaseScene("grandpa_default") {
    override fun onStart() {
        enqueueCommand(BaseActor.HomeExitScript(grandpa))
        enqueueCommand(DelayActions.DefaultBehavior().apply { setDuration(STAND_SECONDS) })
        enqueueCommand(grandpa.createBehavior())
        onScriptFinished()
    }

    companion object {
        private const val STAND_SECONDS = 10f
    }
}
