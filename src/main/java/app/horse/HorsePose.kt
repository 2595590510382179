package app.horse

import geom.Vector2
import movement.MoveBehavior

/**
 * Pose [kind] of the horse. Even kinds face right, odd ones left. 0 and 1 graze a few pasture
 * steps on the spot; 2 and 3 (summer) first walk a stretch, 4 and 5 (winter) run it; 6 stands; 7
 * kicks. Every pose ends with the head up.
 */
class HorsePose(val kind: Int) : HorseScriptBase() {

    /** The head plays its own animation, so no head overlay may start. */
    fun isHeadBusy(): Boolean = controller.current is PastureStopStep

    override fun onStart() {
        if (kind < 6) setActorDirection(if (kind % 2 == 0) 2 else 1)
        when (kind) {
            2, 3, 4, 5 -> {
                val x = actor.worldX + if (kind % 2 == 0) STRETCH else -STRETCH
                target = Vector2(x, actor.worldZ) - landscape.origin
                val motion = if (kind < 4) "walk" else "run"
                enqueueCommand(MoveBehavior(Vector2(x, actor.worldZ)).apply { setWalkMode(motion) })
                addCallbackNow { actor.baseAnimation = "walk" }
            }
            6 -> addPlayAnimation("walk/stay")
            7 -> addPlayAnimation(Horse.animationNames[3])
        }
        if (kind < 6) {
            repeat(STEPS) {
                enqueueCommand(WalkRightStep())
                enqueueCommand(WalkLeftStep())
            }
        }
        enqueueCommand(PastureStopStep())
        onScriptFinished()
    }

    companion object {
        /** Pairs of pasture steps a grazing pose takes. */
        private const val STEPS = 2

        /** How far, in world units, poses 2 to 5 go before grazing. */
        private const val STRETCH = 200f
    }
}
