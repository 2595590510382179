/*
 * Plays the cat's milk-drinking scene at nav point 2. onSetup and onActivate set the cat's depth
 * there; onActivate claims milkState.isDrinking and queues the start animation. Each empty-queue
 * update then queues one random loop until the milk runs out, then plays the end animation and
 * stops.
 */
package cat

import anim.AnimationNames
import config.AppConfig
import kotlin.random.Random
import movement.AnimationAction
import movement.StopScript
import rs.lib.mp.spine.SpineTrackEntry
import time.Clock
import village.MilkState
import navigation.NavGraph
import village.ScriptSpineActor

class CatDrinkMilk : CatScript() {
    /**
     * Loops it takes to use up one unit of milk: each full play of a consuming loop takes 1/10 off
     * amount.
     */
    private val maxDrinks = 10

    private val milkState: MilkState
        get() = landscapeContext.milkState

    override fun onUpdateActivity() {
        if (!milkState.hasMilk) {
            enqueueCommand(StopScript())
            return
        }
        // Reached once DrinkAction has brought amount to zero or below.
        if (milkState.amount <= 0f) {
            playAnimation("scene/drink_milk/end")
            enqueueCommand(StopScript())
            return
        }
        val index = Random.nextInt(drinkAnimations.size)
        // The loop at index 1 plays without lowering the amount of milk.
        enqueueCommand(DrinkAction(drinkAnimations.get(index), index != 1))
    }

    override fun onSetup() {
        super.onSetup()
        displayActor().worldZ = this.nav.point(2).position.toArray().get(1) + MilkState.zOffset
        landscapeContext.milkState.isDrinking = false
        landscapeContext.catState.lastMilkTime = Clock.now()
    }

    override fun onActivate() {
        // Throws IllegalStateException if the flag is already set; only onSetup clears it.
        check(!milkState.isDrinking)
        milkState.isDrinking = true
        displayActor().worldZ = this.nav.point(2).position.toArray().get(1) + MilkState.zOffset
        // Drops every track at once, with zero mix time, before the scene's own animations are
        // queued.
        spineObject.getState().setEmptyAnimations(0f)
        // Without milk the cat only goes through the start and end, then looks at the face or
        // around, each with even odds.
        if (!milkState.hasMilk) {
            playAnimation("scene/drink_milk/start")
            playAnimation("scene/drink_milk/end")
            val animation: String =
                if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around"
            playAnimation(animation)
        } else {
            playAnimation("scene/drink_milk/start")
        }
    }

    inner class DrinkAction(
        name: String,
        private val consumes: Boolean,
    ) : AnimationAction(name) {
        override fun update(delta: Float) {
            super.update(delta)
            if (!this.consumes) return
            // Throws if track 0 has no entry, since the rate below needs its duration.
            val entry: SpineTrackEntry = this.script.actor.trackEntries[0]
                ?: throw IllegalStateException("Required value was null.")
            // Share of the loop played during this frame
            val timeDelta = delta * AppConfig.timeScale / entry.trackDuration
            val milkState = landscapeContext.milkState
            milkState.amount = milkState.amount - timeDelta / maxDrinks
        }
    }

    companion object {
        private val drinkAnimations = AnimationNames.numbered("scene/drink_milk/loop", 3, 1)
    }
}

// The milk scene's name for a point of the nav graph.
private fun NavGraph.point(index: Int) = getPoint(index)
/** The actor of the script running an action; throws while no script runs it. */
private val ScriptSpineActor?.actor get() = this!!.actor
