/*
 * Grandpa walks two short legs next to a coffee cup prop. onStart loads the cup skeleton into the
 * landscape and stops the actor. It then puts him at x 0, facing direction 2, and queues two
 * moves, each finishing at the half of its cycle. onExit removes the cup from the arena root if
 * one was created.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import geom.Vector2
import movement.MoveBehavior
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

class WalkCircleScene : GrandpaBaseScene("grandpa_walk_circle") {
    private val offsetX = 50f
    private var cupSprite: DisplayObject? = null

    private fun setupCupAnimation(it: SpineActor) {
        val sp: SpineObject = it.spine
        sp.defaultMix = 0.5f
        sp.setAnimation(0, "idle", true)
        // Track 1 loops idle_walk at alpha 0 over the idle on track 0, with a default mix of 0.5.
        var entry = sp.setAnimation(1, "idle_walk", true)
        entry?.setAlpha(0f)
    }

    private fun removeCupSprite() {
        if (this.cupSprite != null) {
            village.root.removeChildSafe(this.cupSprite!!)
        }
    }

    private fun addWalkPaths() {
        setActorDirection(2)
        spineActor.directionIndex = 1
        val p0 = Vector2(0f, actor.worldZ)
        val p1 = Vector2(100f, actor.worldZ + 100f)
        renderActor.setWorldPositionXZ(p0)
        // The first leg keeps the start depth: for example, it goes from (0, z) to (100, z).
        val s1 = MoveBehavior(Vector2(p1.toArray().get(0), p0.toArray().get(1)))
        s1.setFinishAtCycleHalf(true)
        addAction(s1)
        // The second leg goes to x 150 and 100 units deeper, at (150, z + 100).
        val s2 = MoveBehavior(Vector2(p1.toArray()[0] + 50f, p1.toArray()[1]))
        s2.setFinishAtCycleHalf(true)
        addAction(s2)
    }

    override fun onExit() {
        removeCupSprite()
    }

    override fun onStart() {
        cupSprite = loadSkeletonForActor("cup_of_coffee", "idle", 1f, { this.setupCupAnimation(it) })
        stopActor()
        addWalkPaths()
    }

    companion object {
    }

    private fun addAction(action: Action) = enqueueCommand(action)
}

private fun rs.lib.mp.pixi.DisplayObjectContainer.removeChildSafe(child: DisplayObject) = removeChild(child)
