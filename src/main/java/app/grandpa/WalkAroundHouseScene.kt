/*
 * Grandpa walks around the house. onStart raises his speed scale to 10, moves him to offset node
 * 34 and queues one delay; onEnter also starts the umbrella prop's looping animation. When his
 * actions are done, onActionsDone queues two legs, one ending at 45 and one at 11. After each
 * move, turning is locked and he plays turn animations out to 90, waits 2, then turns back to 0.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import movement.MoveBehavior
import movement.TurnLock
import movement.WaitAction
import script.DelayActions

class WalkAroundHouseScene : GrandpaBaseScene("grandpa_walk_around_house") {
    init {
        settings.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    override fun onActionsDone() {
        addAction(MoveBehavior(45, MoveBehavior.MoveType.MOVE))
        val turnLock = TurnLock()
        turnLock.setLocked(true)
        addAction(turnLock)
        addAction(DelayActions.WalkAnimation("walk/0_to_from_45", "all"))
        addAction(DelayActions.WalkAnimation("walk/from_45_to_from_90", "all", true))
        addAction(WaitAction(2))
        addAction(DelayActions.WalkAnimation("walk/from_90_to_from_45", "all"))
        addAction(DelayActions.WalkAnimation("walk/from_45_to_0", "all"))
        addAction(MoveBehavior(11, MoveBehavior.MoveType.MOVE))
        val lock2 = TurnLock()
        lock2.setLocked(true)
        addAction(lock2)
        addAction(DelayActions.WalkAnimation("walk/0_to_45", "all"))
        addAction(DelayActions.WalkAnimation("walk/45_to_90", "all", true))
        addAction(WaitAction(2))
        addAction(DelayActions.WalkAnimation("walk/90_to_45", "all"))
        addAction(DelayActions.WalkAnimation("walk/45_to_0", "all"))
    }

    override fun onEnter() {
        super.onEnter()
        playUmbrellaAnimation()
    }

    override fun onStart() {
        // The setter goes through setScaleFactor, while the getter reads speedScale.
        actor.scaleFactor = 10f
        placeInScene(34)
        addAction(DelayActions.DelayAction(1))
    }

    companion object {
    }

    private fun addAction(action: Action) = enqueueCommand(action)
    private fun placeInScene(node: Int) = moveToOffset(node)
}

private var SpineActor.scaleFactor: Float get() = speedScale; set(value) = setScaleFactor(value)
