package animal.script

import movement.ScriptAction

/**
 * Turns the actor to face [direction]: with a turn animation it plays that and faces the new way
 * once it completes, without one it faces the new way at once.
 */
class DirectionAction(private val direction: Int) : ScriptAction() {
    override val name: String
        get() = "turn($direction)"

    override fun begin() {
        val s = script!!
        val turn = s.actor.getFullAnimationName("turn")
        if (s.actor.direction == direction || !s.spineObject.hasAnimation(turn)) {
            s.actor.direction = direction
            finish()
            return
        }
        s.queue.setAnimation(0, turn, false)
    }

    override fun update(dt: Float) {
        updateTrack(0, dt) { script!!.actor.direction = direction }
    }
}
