package app.grandpa

import character.BaseActor
import movement.ScriptAction

/**
 * A routine in front of the house: grandpa comes out, idles, then waits (routines 0 and 1) or
 * rests (the others; in the special context's routine 5 with a joy), and goes back in. While
 * idle, waiting or resting he may be called away (GrandpaActor.canPlayStoryScript).
 */
class RoutineScript(private val variant: Int) : GrandpaBaseScene("grandpa_routine") {
    override fun onStart() {
        enqueueCommand(BaseActor.HomeExitScript(grandpa))
        enqueueCommand(IdleState())
        enqueueCommand(if (variant <= 1) WaitState() else RestState())
        enqueueCommand(grandpa.createBehavior())
        onScriptFinished()
    }

    /** Stands idle for a few seconds. */
    inner class IdleState : ScriptAction() {
        override fun begin() {
            actor.setStand()
        }

        override fun update(dt: Float) {
            advanceTime(dt)
            if (time >= IDLE_SECONDS) finish()
        }
    }

    /** Stretches and waits until the stretch is over. */
    inner class WaitState : ScriptAction() {
        override fun begin() {
            queue.setAnimation(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    /** Rests: a joy in the special context's routine, else the idle pose for a while. */
    inner class RestState : ScriptAction() {
        override fun begin() {
            if (variant == 5) queue.setAnimation(0, GrandpaActor.getJoyAnimations().random(random), false) else actor.setStand()
        }

        override fun update(dt: Float) {
            advanceTime(dt)
            if (variant == 5) updateTrack(0, dt) else if (time >= IDLE_SECONDS) finish()
        }
    }

    companion object {
        private const val IDLE_SECONDS = 5f
    }
}
