package app.grandpa

import app.actor.SpineActor
import movement.ScriptAction
import movement.IdleScript
import movement.StopScript
import movement.RepeatScript
import names.NameList
import n1.r_2
import geom.Vector2
import util.RandomPick

/**
 * Well scene: reach node 33, take water, move, then enter home through the well.
 */
class GrandpaWellScript : GrandpaBaseScene("grandpa_well") {
    private val spineController: SpineActor
        get() = village.getWell()

    private fun onStepStart(i: Int) {
        // Steps 0 and 1 both play the first bucket sound, step 2 plays the second. bucketAnims
        // holds two names, so i above 2 is out of range.
        val i2 = if (i != 0) i - 1 else 0
        val sb = StringBuilder()
        sb.append(bucketAnims[i2])
        sb.append(".ogg")
        soundLibrary.play(sb.toString(), volume = 0.1f)
    }

    override fun getAnimationName(i: Float, z: Boolean): String {
        return if (skeleton.getCurrentAnimation() == "walk") {
            if (z) {
                if (i < 20.0f) if (directionIndex == 1) "well/walk_empty_bucket" else "well/walk_full_bucket" else "well/diagonal_walk_45"
            } else if (i < 20.0f) {
                "well/walk_empty_bucket"
            } else {
                "well/diagonal_walk_from_45"
            }
        } else {
            super.getAnimationName(i, z)
        }
    }

    override fun onLoad() {
        // Removes the handler added at the end of onSetup.
        runner.stepStart.remove(::onStepStart)
    }

    override fun onSetup() {
        speedScale = 0.0f
        skeleton.setSpeedFunction { str, _ ->
            if (r_2.N(str, "well/", false, 2, null) && r_2.T(str, "walk", false, 2, null)) skeleton.speed * skeleton.timeScale else Float.NaN
        }
        // Standing at 1 places grandpa at once. Otherwise he runs there with a RepeatScript.
        if (isStanding(1)) {
            setDirection(1)
            placeAt(33)
        } else {
            setIdleDelay(1)
            val repeatScript = RepeatScript(33)
            repeatScript.setRunning(true)
            queueScript(repeatScript)
        }
        queueScript(WellWaterAction())
        queueScript(RepeatScript(2))
        queueScript(IdleScript())
        val grandpaEntryScript = MonaLisaArtist.GrandpaEntryScript(grandpa)
        grandpaEntryScript.setAutoStart(false)
        grandpaEntryScript.setAnimations(Pair("well/home_in_45", "open_home_in_well"))
        queueScript(grandpaEntryScript)
        queueScript(StopScript())
        // Added last, after the whole queue is built.
        runner.stepStart.add(::onStepStart)
    }

    override fun getExitAnimation(i: Int): Pair<String, String> {
        setDirection(1)
        require(i == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getTransitionDuration(str: String, str2: String): Float {
        // home_out ends with no blend, and home_in_45 blends over 0.25.
        return if (r_2.T(str2, "home_out", false, 2, null)) 0.0f else if (r_2.T(str2, "home_in_45", false, 2, null)) 0.25f else super.getTransitionDuration(str, str2)
    }

    inner class WellWaterAction : ScriptAction() {
        override fun getActionName(): String {
            return "takeWater"
        }

        override fun update(dt: Float) {
            // The action ends once grandpa's track 0 is complete or empty.
            val skeletonEntry = skeleton.trackEntries[0]
            // Keep the well animation in step with grandpa's animation
            val current = spineController.spineObject.state.getCurrent(0)
            if (skeletonEntry != null && current != null) {
                current.trackTime = skeletonEntry.trackTime
            }
            if (skeletonEntry != null && !skeletonEntry.isComplete) {
                return
            }
            finish()
        }

        override fun start() {
            val spineAnimationPlayer = checkNotNull(animator.play(0, "well/take_water2", false))
            spineAnimationPlayer.setListener { _, type, _, eventName ->
                if (type == 5) {
                    if (eventName == "rotate_well_handle") {
                        soundLibrary.play("well_rotate.ogg")
                    } else if (eventName == "pour_water") {
                        soundLibrary.play("well_fill.ogg", volume = 0.5f)
                    } else if (eventName == "put_buckets") {
                        soundLibrary.play(RandomPick.pick(bucketAnims) + ".ogg", volume = 0.2f)
                    }
                }
            }
            // The well starts its own animation alongside grandpa's, and update keeps the two in
            // step.
            spineController.spineObject.setAnimation(0, "animation2", false, false)
            val moveDelegate = motion.velocity
            val vector2 = Vector2(0.0f)
            // Only data[0] and data[2] are zeroed. data[1] keeps its value.
            moveDelegate.data[0] = vector2.data[0]
            moveDelegate.data[2] = vector2.data[1]
        }
    }

    companion object {
        private val bucketAnims: Array<String> = NameList.build("well_bucket_", 2, 1)
    }
}
