package app.horse

import geom.Vector2
import movement.MoveBehavior
import util.ItemUtil

/**
 * The horse pulls the cart through the village with grandpa driving: the cart is shown and
 * grandpa is seated on it, the horse comes in from beyond one edge of the view and walks out past
 * the other, then grandpa gets off and goes on with his own life, and the cart is hidden.
 */
class CartScript : HorseScriptBase() {
    private val driver
        get() = horse.villageLandscape.grandpa

    override fun onStart() {
        val from = if (random.nextBoolean()) 1 else 2
        val to = ItemUtil.opposite(from)
        actor.worldX = actor.getOffViewportWorldX(from)
        setActorDirection(to)
        spineObject.setAttachment(CART_SLOT, CART_SLOT)
        // Grandpa leaves his own life while he drives.
        driver.script?.cancel()
        horse.attachActor(driver, DRIVER_SLOT, DRIVER_SLOT)
        val end = Vector2(actor.getOffViewportWorldX(to), actor.worldZ)
        target = end - landscape.origin
        enqueueCommand(MoveBehavior(end))
        addCallbackNow { unload() }
        onScriptFinished()
    }

    override fun onInterrupt() {
        unload()
    }

    private fun unload() {
        if (horse.hasAttachedActor(driver)) {
            horse.detachActor(driver)
            driver.start()
        }
        spineObject.setAttachment(CART_SLOT, "")
    }

    companion object {
        /** The horse skeleton's slot of the cart. */
        private const val CART_SLOT = "cart"

        /** The slot (and bone) of the cart's seat that grandpa's skeleton is drawn in. */
        private const val DRIVER_SLOT = "driver"
    }
}
