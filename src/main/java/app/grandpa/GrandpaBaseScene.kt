package app.grandpa

import app.actor.SpineActor
import movement.ScriptAction
import scene.DelayActions

abstract class GrandpaBaseScene(id: String) : DelayActions(id) {
    private var umbrellaOpened = false

    init {
        // Every grandpa scene gets no inertia and a character scale of 0.6 at construction, before
        // any subclass init runs.
        settings.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        setCharacterScale(0.6f)
    }

    private fun showUmbrellaSprite() {
        this.umbrellaOpened = true
        spineActor.addSprite(1, 1, "umbrella", null, 0f, 0.93f)
    }

    private fun hideUmbrellaSprite() {
        // Throws IllegalStateException if the sprite was never shown, so every caller tests
        // umbrellaOpened first.
        check(this.umbrellaOpened)
        spineActor.removeSprite("umbrella")
    }

    private val weatherController
        get() = village.grandma

    val grandpa: GrandpaActor
        get() = renderActor as GrandpaActor

    protected val grandpaAppearance
        get() = grandpa.appearance

    protected val pigActor
        get() = village.pig

    override fun onEnter() {
        super.onEnter()
        // Both loads get empty callbacks, so this only starts loading and nothing waits for
        // completion.
        pigActor.loadAsync({ _ -> })
        weatherController.loadAsync({ _ -> })
    }

    protected fun playUmbrellaAnimation() {
        playAnimationOn("umbrella", "animation", 1f)
    }

    override fun onHide() {
        super.onHide()
        pigActor.isVisible = false
        // Guarded because hideUmbrellaSprite fails its check when the umbrella was never opened.
        if (umbrellaOpened) {
            hideUmbrellaSprite()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switching into the closing umbrella animation is instant; every other pair keeps the
        // base duration.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // Animations whose base name starts with "home" are never skipped here; all others use the
        // base rule.
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.shouldSkipAnimation(baseAnim)
    }

    inner class UmbrellaOpenAnimation : ScriptAction() {
        private val name = "umbrellaOpen"

        override fun getName(): String {
            return name
        }

        override fun applyProgress(f: Float) {
            // The umbrella sprite is attached once the open animation reaches its trigger point
            runAt(0, f) { showUmbrellaSprite() }
        }

        override fun onComplete() {
            renderActor.isVisible = true
            animator.playAnimation(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAnimation : ScriptAction() {
        private val name = "umbrellaClose"

        override fun getName(): String {
            return name
        }

        override fun applyProgress(f: Float) {
            runAt(0, f)
        }

        override fun onComplete() {
            renderActor.isVisible = true
            // Same guard as in onHide, since closing can run without a prior open.
            if (umbrellaOpened) {
                hideUmbrellaSprite()
            }
            animator.playAnimation(0, "umbrella/end_left", false)
        }
    }

    inner class StretchAnimation : ScriptAction() {
        private val name = "stretch"

        override fun getName(): String {
            return name
        }

        override fun applyProgress(f: Float) {
            runAt(0, f)
        }

        override fun onComplete() {
            renderActor.isVisible = true
            animator.playAnimation(0, "stretch", false)
        }
    }

    companion object {
        val headLayers: Array<String?> = arrayOf<String?>(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )
        val nakedLayers: Array<String?> = arrayOf<String?>("naked_flowers", "naked_gray", "naked_strip")
    }
}
