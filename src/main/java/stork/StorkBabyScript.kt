package stork

import insect.FlyTo
import util.ItemUtil
import village.ScriptSpineActor

/**
 * The stork brings a baby: it flies high across the sky from beyond one edge of the view to
 * beyond the other, with the bundle in its beak when [withBundle]; then it is hidden.
 */
class StorkBabyScript(private val withBundle: Boolean) : ScriptSpineActor("stork_baby") {
    override fun onLoad() {
        if (!actor.isHidden) actor.activate()
    }

    override fun onStart() {
        val from = if (random.nextBoolean()) 1 else 2
        actor.worldX = actor.getOffViewportWorldX(from)
        actor.worldY = StorkArrivalScript.ALTITUDE
        spineObject.setAttachment(BUNDLE_SLOT, if (withBundle) BUNDLE_SLOT else "")
        queue.setAnimation(0, "fly", true)
        enqueueCommand(FlyTo(actor.getOffViewportWorldX(ItemUtil.opposite(from)), actor.worldY, StorkArrivalScript.SPEED))
        addCallbackNow {
            spineObject.setAttachment(BUNDLE_SLOT, "")
            actor.resetActor()
        }
        onScriptFinished()
    }

    companion object {
        private const val BUNDLE_SLOT = "bundle"
    }
}
