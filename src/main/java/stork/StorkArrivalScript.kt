package stork

import insect.FlyTo
import util.ItemUtil
import village.ScriptSpineActor

/**
 * The stork comes home: it flies in high from beyond one edge of the view, lands on the nest of
 * [storks] and clatters its beak there.
 */
class StorkArrivalScript(private val storks: StorkController) : ScriptSpineActor("stork_arrival") {
    override fun onLoad() {
        if (!actor.isHidden) actor.activate()
    }

    override fun onStart() {
        val nest = storks.nest
        val from = if (random.nextBoolean()) 1 else 2
        actor.worldX = actor.getOffViewportWorldX(from)
        actor.worldY = nest.worldY + ALTITUDE
        actor.worldZ = nest.worldZ
        setActorDirection(ItemUtil.opposite(from))
        queue.setAnimation(0, "fly", true)
        enqueueCommand(FlyTo(nest.worldX, nest.worldY, SPEED))
        addPlayAnimation("land")
        addPlayAnimation("clatter")
        onScriptFinished()
    }

    companion object {
        /** How high above the nest the stork comes in. */
        const val ALTITUDE = 300f
        const val SPEED = 150f
    }
}
