package village

import movement.ScriptAction

/**
 * Fades the actor out over [durationMs]; with auto-remove on, the actor is then taken off the
 * scene (resetActor) and its alpha restored.
 */
class FadeOutAction(private val durationMs: Int = 1000) : ScriptAction() {
    private var autoRemove = false

    fun setAutoRemove(autoRemove: Boolean) {
        this.autoRemove = autoRemove
    }

    override fun update(dt: Float) {
        advanceTime(dt)
        val actor = script!!.actor
        actor.alpha = (1f - time * 1000f / durationMs).coerceAtLeast(0f)
        if (actor.alpha > 0f) return
        if (autoRemove) {
            actor.resetActor()
            actor.alpha = 1f
        }
        finish()
    }
}
