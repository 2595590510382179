package movement

import app.actor.SpineActor

/** While locked, the actor turns by its animations instead of by flipping its direction. */
class TurnLock : ScriptAction() {
    private var locked = false

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    override fun begin() {
        script!!.actor.setDirectionMode(if (locked) SpineActor.RotationMode.BY_ANIMATION else SpineActor.RotationMode.BY_DIRECTION)
        finish()
    }
}
