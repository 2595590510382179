package app.grandpa

import script.Action
import app.actor.SpineActor
import movement.ScriptAction
import movement.IdleScript
import movement.StopScript
import movement.MoveBehavior
import anim.AnimationNames
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import util.RandomUtil

/**
 * Well scene: reach node 33, take water, move, then enter home through the well.
 */
class GrandpaWellScript : GrandpaBaseScene("grandpa_well") {
    private val spineController: SpineActor
        get() = landscapeContext.well

    private fun onStepStart(i: Int) {
        // Steps 0 and 1 both play the first bucket sound, step 2 plays the second. bucketAnims
        // holds two names, so i above 2 is out of range.
        val i2 = if (i != 0) i - 1 else 0
        val sb = StringBuilder()
        sb.append(bucketAnims[i2])
        sb.append(".ogg")
        sensor.play(sb.toString(), volume = 0.1f)
    }

    /** Hears grandpa's walk steps: "step_left" is step 1, "step_right" step 2. */
    private val stepListener: (SpineAnimationEvent) -> Unit = { e ->
        if (e.spine === spineObject && e.name.startsWith("step_")) onStepStart(if (e.name == "step_left") 1 else 2)
    }

    override fun getAnimationName(i: Float, z: Boolean): String {
        return if (grandpa.getAnimationMode() == "walk") {
            if (z) {
                if (i < 20.0f) if (direction2 == 1) "well/walk_empty_bucket" else "well/walk_full_bucket" else "well/diagonal_walk_45"
            } else if (i < 20.0f) {
                "well/walk_empty_bucket"
            } else {
                "well/diagonal_walk_from_45"
            }
        } else {
            super.getAnimationName(i, z)
        }
    }

    override fun onStop() {
        super.onStop()
        // Removes the handler added at the end of onSetup.
        SpineObject.onAnimationEvent.remove(stepListener)
    }

    override fun onSetup() {
        actor.speedScale = 0.0f
        actor.speedFunction = { str, _ ->
            if (str.startsWith("well/") && str.contains("walk")) speed * params.timeScale() else Float.NaN
        }
        // Standing at 1 places grandpa at once. Otherwise he runs there with a RepeatScript.
        if (hasFlag(1)) {
            setActorDirection(1)
            moveToOffset(33)
        } else {
            setRandomDelay(1)
            val repeatScript = MoveBehavior(33)
            repeatScript.setWalkMode("run")
            queueScript(repeatScript)
        }
        queueScript(WellWaterAction())
        queueScript(MoveBehavior(2))
        queueScript(IdleScript())
        val grandpaEntryScript = GrandpaActor.HomeEntryScript(grandpa)
        grandpaEntryScript.setAutoStart(false)
        grandpaEntryScript.setAnimations(Pair("well/home_in_45", "open_home_in_well"))
        queueScript(grandpaEntryScript)
        queueScript(StopScript())
        // Added last, after the whole queue is built.
        SpineObject.onAnimationEvent.add(stepListener)
    }

    override fun getExitAnimation(i: Int): Pair<String, String> {
        setActorDirection(1)
        require(i == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getTransitionDuration(str: String, str2: String): Float {
        // home_out ends with no blend, and home_in_45 blends over 0.25.
        return if (str2.contains("home_out")) 0.0f else if (str2.contains("home_in_45")) 0.25f else super.getTransitionDuration(str, str2)
    }

    inner class WellWaterAction : ScriptAction() {
        override val name: String
            get() = "takeWater"

        override fun update(dt: Float) {
            // The action ends once grandpa's track 0 is complete or empty.
            val skeletonEntry = actor.trackEntries[0]
            // Keep the well animation in step with grandpa's animation
            val current = spineController.spine.state.getCurrent(0)
            if (skeletonEntry != null && current != null) {
                current.trackTime = skeletonEntry.trackTime
            }
            if (skeletonEntry != null && !skeletonEntry.isComplete) {
                return
            }
            finish()
        }

        override fun begin() {
            val spineAnimationPlayer = checkNotNull(queue.setAnimation(0, "well/take_water2", false))
            spineAnimationPlayer.setListener { _, type, _, eventName ->
                if (type == 5) {
                    if (eventName == "rotate_well_handle") {
                        sensor.play("well_rotate.ogg")
                    } else if (eventName == "pour_water") {
                        sensor.play("well_fill.ogg", volume = 0.5f)
                    } else if (eventName == "put_buckets") {
                        sensor.play(RandomUtil.pick(bucketAnims) + ".ogg", volume = 0.2f)
                    }
                }
            }
            // The well starts its own animation alongside grandpa's, and update keeps the two in
            // step.
            spineController.spine.setAnimation(0, "animation2", false)
            val moveDelegate = params.velocity
            val vector2 = Vector2(0.0f)
            // Both ground components, x and z, are zeroed.
            moveDelegate.toArray()[0] = vector2.toArray()[0]
            moveDelegate.toArray()[1] = vector2.toArray()[1]
        }
    }

    companion object {
        private val bucketAnims: Array<String> = AnimationNames.build("well_bucket_", 2, 1)
    }

    private fun queueScript(action: Action) = enqueueCommand(action)
}
