package app.village

import movement.DelayAction

/** The dog stays in the scene it was put into: it idles while it has an activity and ends once it has none. */
class DogSceneScript : DogBase() {
    override fun onUpdate() {
        if (dog.hasActivity()) {
            enqueueCommand(DelayAction(500L))
            return
        }
        onScriptFinished()
    }
}
