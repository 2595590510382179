/*
 * Sets up a testbed scene with flag 1 and debug logging enabled at construction. On entering, it
 * loads a hidden firewood Spine actor asynchronously and adds it to the landscape content once
 * loading finishes. The intro stops grandpa, places him at point 2 and queues an endlessly looped,
 * exact walk to point 51.
 */
package app.grandpa

import app.actor.SpineActor
import app.scene.paths.GrandpaState
import movement.MoveBehavior

class GrandpaTestbedScene(mood: GrandpaState) : GrandpaBaseScene("grandpa_testbed") {
    companion object

    private var depth: Int = 1

    init {
        // The flag is stored as a UInt.
        setFlags(1)
        setDebugLogging(true)
    }

    /**
     * Nothing is queued here, so startIntro's walk is the only queued command.
     */
    override fun queueStartActions() {
        // No intro.
    }

    override fun onEnter() {
        super.onEnter()
        val firewood = SpineActor(landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setSkeletonName("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setAttachmentNames(arrayOf("firewood.skel"))
        firewood.setInitialAnimation("animation")
        firewood.setScale(1f)
        // The callback runs when loading completes, possibly after the landscape context is
        // disposed, which addFirewoodToScene checks for.
        firewood.loadAsync {
            addFirewoodToScene(firewood)
        }
    }

    private fun addFirewoodToScene(firewood: SpineActor) {
        if (!landscapeContext.isDisposed) {
            landscapeContext.content.addChild(firewood)
        }
    }

    override fun update(timeDelta: Long) {
        super.update(timeDelta)
    }

    override fun startIntro() {
        stopActor()
        placeAtPoint(2)
        val miracleFairyPlaceIndex = 51
        val walk = MoveBehavior(miracleFairyPlaceIndex)
        // Looping plus setExact makes him keep walking to the exact position of point 51.
        walk.isLooped = true
        walk.setExact(true)
        enqueueCommand(walk)
    }
}

private fun GrandpaTestbedScene.setFlags(flags: Int) { this.flags = flags.toUInt() }
private fun GrandpaTestbedScene.setDebugLogging(on: Boolean) { isDebugLogging = on }
private fun GrandpaTestbedScene.placeAtPoint(node: Int) = moveToOffset(node)
private fun SpineActor.setName(name: String) { this.name = name }
private fun SpineActor.setScale(scale: Float) { this.scale = scale }
