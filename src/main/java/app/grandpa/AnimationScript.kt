package app.grandpa

import app.script.ScriptedAction

/**
 * Grandpa plays [animation] once, facing the side of the variant (1 left, 2 right; 0 keeps his
 * facing), and stays in its last pose until the next script: then it is done.
 */
class AnimationScript(private val animation: String) : ScriptedAction("grandpa_animation") {
    private var variant = 0

    fun setVariant(variant: Int) {
        this.variant = variant
    }

    override fun onStart() {
        if (variant != 0) setActorDirection(variant)
        addPlayAnimation(animation)
        addCallbackNow { isDone = true }
    }
}
