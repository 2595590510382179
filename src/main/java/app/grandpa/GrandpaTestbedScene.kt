package app.grandpa

import app.actor.SpineActor
import app.scene.paths.GrandpaState
import movement.MoveBehavior

class GrandpaTestbedScene(mood: GrandpaState) : GrandpaBaseScene("grandpa_testbed") {
    companion object

    private var depth: Int = 1

    init {
        flags = 1u
        isDebugLogging = true
    }

    /**
     * This is left empty so nothing is queued and the intro comes only from startIntro.
     */
    override fun onUpdate() {
        // No intro.
    }

    override fun onEnter() {
        super.onEnter()
        val firewood = SpineActor(landscapeView)
        firewood.isVisible = false
        firewood.name = "firewood"
        firewood.skeletonName = "grandpa"
        firewood.atlasName = "grandpa"
        firewood.attachmentNames = arrayOf("firewood.skel")
        firewood.initialAnimation = "animation"
        firewood.scale = 1f
        firewood.loadAsync {
            addFirewoodToScene(firewood)
        }
    }

    private fun addFirewoodToScene(firewood: SpineActor) {
        // The load finishes asynchronously, so the context may already be disposed; the actor is
        // then not added.
        if (!landscapeContext.isDisposed) {
            landscapeContext.container.addChild(firewood)
        }
    }

    override fun update(timeDelta: Long) {
        super.update(timeDelta)
    }

    override fun onStart() {
        stopActor()
        moveToOffset(2)
        val miracleFairyPlaceIndex = 51
        val fw = MoveBehavior(miracleFairyPlaceIndex)
        fw.setLoop(true)
        fw.setExact(true)
        enqueueCommand(fw)
    }
}
