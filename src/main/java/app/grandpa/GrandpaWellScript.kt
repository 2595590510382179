/*
 * Sends grandpa to the well for water. onSetup puts him at node 33, placed at once or running
 * there, then queues the water action, a walk to node 2, an idle, the home entry and a stop.
 * WellWaterAction plays grandpa's take-water clip and the well's own clip, copies grandpa's track
 * time onto the well each frame, and finishes when grandpa's clip completes. Sounds come from a
 * global spine step hook added in onSetup and removed in onStop, and from event callbacks on the
 * take-water entry.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import movement.ScriptAction
import movement.IdleScript
import movement.StopScript
import movement.MoveBehavior
import anim.AnimationNames as NameList
import character.BaseActor
import config.AppConfig
import village.ScriptSpineActor
import village.SpineAnimator
import village.VillageArena
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import util.RandomUtil as RandomPick
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaWellScript : GrandpaBaseScene("grandpa_well") {
    /**
     * Fetched from the village on each access.
     */
    private val well: SpineActor
        get() = village.getWell()

    private fun onStepStart(step: Int) {
        // Steps 0 and 1 both play the first bucket sound, step 2 plays the second. bucketAnims
        // holds two names, so a step above 2 is out of range.
        val index = if (step != 0) step - 1 else 0
        // Example: step_right gives step 2 and index 1, so the second bucket name plus .ogg plays
        // at volume 0.1.
        val sb = StringBuilder()
        sb.append(bucketAnims[index])
        sb.append(".ogg")
        soundLibrary.play(sb.toString(), volume = 0.1f)
    }

    /** Hears grandpa's walk steps: "step_left" is step 1, "step_right" step 2. */
    private val stepListener: (SpineAnimationEvent) -> Unit = { e ->
        if (e.spine === spineObject && e.name.startsWith("step_")) onStepStart(if (e.name == "step_left") 1 else 2)
    }

    /**
     * While walking with z, an i below 20 gives the empty bucket walk when directionIndex is 1 and
     * the full bucket walk otherwise. Without z, an i below 20 always gives the empty bucket walk.
     * An i of 20 or more gives the diagonal clips.
     */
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

    override fun onStop() {
        super.onStop()
        // Removing the listener keeps a stopped script from playing step sounds through the global
        // hook.
        SpineObject.onAnimationEvent.remove(stepListener)
    }

    override fun onSetup() {
        speedScale = 0.0f
        // Well walk clips get walk speed times the time scale, and every other clip gets NaN.
        skeleton.setSpeedFunction { str, _ ->
            if (str.startsWith("well/") && str.contains("walk")) skeleton.speed * skeleton.timeScale else Float.NaN
        }
        // Standing at 1 places grandpa at once. Otherwise he runs there with a MoveBehavior.
        if (isStanding(1)) {
            setDirection(1)
            placeAt(33)
        } else {
            setIdleDelay(1)
            val walk = MoveBehavior(33)
            walk.setRunning(true)
            queueScript(walk)
        }
        // Queue order: water, walk to node 2, idle, home entry, stop.
        queueScript(WellWaterAction())
        queueScript(MoveBehavior(2))
        queueScript(IdleScript())
        val grandpaEntryScript = GrandpaActor.HomeEntryScript(grandpa)
        grandpaEntryScript.setAutoStart(false)
        grandpaEntryScript.setAnimations(Pair("well/home_in_45", "open_home_in_well"))
        queueScript(grandpaEntryScript)
        queueScript(StopScript())
        // The listener is added only after the queue is built, and onStop removes it.
        SpineObject.onAnimationEvent.add(stepListener)
    }

    override fun getExitAnimation(i: Int): Pair<String, String> {
        // Direction is set to 1 before the require check, so it changes even when i is not 1 and
        // the check throws IllegalArgumentException.
        setDirection(1)
        require(i == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Any target containing home_out cuts at 0 and any containing home_in_45 blends over 0.25.
        // All other pairs use the base durations.
        return if (next.contains("home_out")) 0.0f else if (next.contains("home_in_45")) 0.25f else super.getTransitionDuration(cur, next)
    }

    inner class WellWaterAction : ScriptAction() {
        override fun getActionName(): String {
            return "takeWater"
        }

        override fun update(dt: Float) {
            // With no entry on grandpa's track 0, the action finishes at once. Otherwise the time
            // is copied, and update returns until the entry completes.
            val skeletonEntry = skeleton.trackEntries[0]
            // Keep the well animation in step with grandpa's animation
            val current = well.spineObject.state.getCurrent(0)
            if (skeletonEntry != null && current != null) {
                current.trackTime = skeletonEntry.trackTime
            }
            if (skeletonEntry != null && !skeletonEntry.isComplete) {
                return
            }
            finish()
        }

        override fun begin() {
            // checkNotNull throws if the animator gives no entry. The listener turns three named
            // clip events into sounds, and put_buckets picks one of the two bucket sounds at
            // random.
            val spineAnimationPlayer = checkNotNull(animator.play(0, "well/take_water2", false))
            spineAnimationPlayer.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT) {
                    if (eventName == "rotate_well_handle") {
                        soundLibrary.play("well_rotate.ogg")
                    } else if (eventName == "pour_water") {
                        soundLibrary.play("well_fill.ogg", volume = 0.5f)
                    } else if (eventName == "put_buckets") {
                        soundLibrary.play(RandomPick.pick(bucketAnims) + ".ogg", volume = 0.2f)
                    }
                }
            }
            // The well's clip starts at the same moment, and update keeps its track time matched
            // to grandpa's.
            well.spineObject.setAnimation(0, "animation2", false, false)
            val moveDelegate = motion.velocity
            val vector2 = Vector2(0.0f)
            // Both ground components, x and z, are zeroed.
            moveDelegate.data[0] = vector2.data[0]
            moveDelegate.data[1] = vector2.data[1]
        }
    }

    companion object {
        private val bucketAnims: Array<String> = NameList.build("well_bucket_", 2, 1)
    }

    private fun queueScript(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private val GrandpaBaseScene.skeleton get() = grandpa
private fun BaseActor.getCurrentAnimation() = getAnimationMode()
private val SpineActor.timeScale get() = AppConfig.timeScale
private val SpineActor.speed get() = walkSpeed * speedOrDefault
private val SpineActor.spineObject get() = spine
/**
 * With queued true the clip is appended with zero delay through addAnimation; with false, the
 * three-argument setAnimation replaces the current clip.
 */
private fun SpineObject.setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean) = if (queued) state.addAnimation(track, name, loop, 0f) else setAnimation(track, name, loop)
private var ScriptSpineActor.speedScale: Float get() = actor.speedScale; set(value) { actor.speedScale = value }
private val ScriptSpineActor.directionIndex get() = direction2
private val ScriptSpineActor.soundLibrary get() = sensor
private val ScriptSpineActor.motion get() = params
private val ScriptSpineActor.animator get() = queue
private fun ScriptSpineActor.isStanding(flag: Int) = hasFlag(flag)
private fun ScriptSpineActor.setDirection(direction: Int) = setActorDirection(direction)
private fun ScriptSpineActor.setIdleDelay(n: Int) = setRandomDelay(n)
private fun ScriptSpineActor.placeAt(node: Int) = moveToOffset(node)
private fun VillageArena.getWell() = well
private val Vector2.data get() = toArray()
private fun SpineAnimator.play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
