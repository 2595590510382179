/*
 * Serves as the base for the village dog's scripts, built on ScriptDog. It gives the dog
 * subclasses their own names for the script's members and hooks, a blend-time table for the dog's
 * animation changes, and small actions (play, lie down, howl, head control) that drive the actor's
 * spine queue. Subclasses override onEnter, onIdle and the hooks, and queue the inner actions as
 * commands like any other script action.
 */
package app.village

import animal.script.CatPose
import animal.script.ScriptDog
import app.cats.ScriptPairSync
import events.EventBus
import geom.Vector2
import movement.ScriptAction
import navigation.NavGraph as PathGraph
import script.Action
import village.ScriptSpineActor
import yo.nativeland.village.ActivityResult
import kotlin.math.exp

abstract class DogBase(id: String = "dog") : ScriptDog(id) {
    /**
     * Casts the script's actor on each read, so a script bound to an actor that is not a DogActor
     * throws here.
     */
    val dog: DogActor
        get() = actor as DogActor

    private var fadeTimer = 0f
    private var startZ = 0f
    private val zSmoother = Vector2(0f)

    init {
        params.setRate(2f)
    }

    override fun update(millis: Long) {
        super.update(millis)
        // Frame time in seconds, capped at 0.1: a 250 ms frame counts as 0.1 s.
        val dt = minOf(millis * 0.001f, 0.1f)
        if (fadeTimer > 0) {
            fadeTimer -= dt
            // Eases the actor's depth towards startZ while the timer runs
            actor.worldZ = startZ + (actor.worldZ - startZ) * exp(-dt * 3f)
        }
    }

    // The dog scripts' own spellings of the script's members.
    fun playScript(name: String) = addPlayAnimation(name)

    fun playAnimation(name: String) = addPlayAnimation(name)

    fun queueCommand(script: Action) = runScript(script)

    fun pushScript(script: Action, onDone: ((Action) -> Unit)? = null) = runScript(script, onDone)

    fun setPose(pose: CatPose) = setAnimationPose(pose)

    /** Starts the pair scene [scene] with this script. */
    fun startScene(scene: ScriptPairSync) {
        interaction = scene
    }

    /**
     * The explicit JVM names keep these getters from clashing with the JVM getters Kotlin already
     * generates for the properties of the same names.
     */
    @JvmName("dogOf") fun getDog() = dog
    @JvmName("flagsOf") fun getFlags() = flags
    @JvmName("runnerOf") fun getRunner() = runner
    @JvmName("randomOf") fun getRandom() = random
    @JvmName("direction2Of") fun getDirection2() = direction2
    @JvmName("elapsedSecondsOf") fun getElapsedSeconds() = elapsedSeconds
    @JvmName("interactionOf") fun getInteraction() = interaction
    @JvmName("debugLoggingOf") fun isDebugLogging() = isDebugLogging

    // The dog scripts' own names of the script's hooks: onIdle and doStart decide when the queue is
    // empty, doFinish ends the dog's waiting as a scene takes it over (GrandpaFeedActivity's
    // approach), doDispose runs when the script stops, canStartActivity answers requests.
    override fun onUpdate() = onIdle()
    /**
     * onUpdate leads here, and by default on to doStart; PeeDog overrides onIdle without calling
     * super, so doStart never runs for it.
     */
    open fun onIdle() = doStart()
    open fun doStart() {}
    /**
     * Stopping the script runs doDispose.
     */
    override fun onStop() = doDispose()
    open fun doFinish() {}
    open fun doDispose() {}
    override fun onActivity(id: String): ActivityResult = canStartActivity(id)
    /**
     * Unless a subclass overrides it, an activity request gets the base script's answer.
     */
    protected open fun canStartActivity(activityId: String): ActivityResult = super.onActivity(activityId)

    /** The dog has walked out of the viewport (DogActor.exited). */
    open fun onLeave() {}

    override fun allowTransition(from: PathGraph.Node, to: PathGraph.Node): Boolean {
        // No path-graph transition is allowed between any two nodes.
        return false
    }

    /**
     * Checks run in order and the first match wins, so specific pairs must stay above the broader
     * prefix rules. For example, idle/seat to jump/default gets 0.5, not the 0.3 of the idle/ rule
     * below it. A pair that matches no rule falls through to the base script's time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) return 0f
        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.05f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0.0f
        }

        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }
        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") {
            return 0.1f
        }
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") {
            return 0.2f
        }
        // Any change into jump/default_head_stick gets 0.3 unless an earlier rule matched, as
        // jump/default_head_stick to head_stick does with 0.2 above.
        if (next == "jump/default_head_stick") {
            return 0.3f
        }
        if (cur == "idle/seat" && next == "jump/default") {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == "jump/default") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == "jump/default" && next == "run/end") {
            return 0.2f
        }
        // A change into walk/tracks/ gets 0.35 from any current animation not caught above.
        if (next.startsWith("walk/tracks/")) {
            return 0.35f
        }
        if (next.startsWith("idle/tracks/head_stick")) {
            return 0.0f
        }
        if (next.startsWith("idle/tail_")) {
            return 0.5f
        }
        if (next.startsWith("idle/tracks/head_")) {
            return 0.5f
        }
        return super.getBlendTime(cur, next)
    }

    /**
     * The dog actions' base, under the dog's own hook names: onStart begins the action, advance
     * runs on each frame, getActionName names it.
     */
    abstract class ScriptAction : movement.ScriptAction() {
        /**
         * begin and update route into onStart and advance, so a subclass that overrides begin or
         * update directly, as LieDown does, bypasses those hooks.
         */
        override fun begin() = onStart()
        override fun update(dt: Float) = advance(dt)
        open fun advance(dt: Float) {}
        fun advanceBy(track: Int, dt: Float) = updateTrack(track, dt)
    }

    inner class PlayAnimation(private val animationName: String) : ScriptAction() {
        override fun getActionName() = "action"

        override fun advance(dt: Float) {
            advanceBy(0, dt)
        }

        override fun onStart() {
            // For the two petting animations all tracks are cleared first; any other animation
            // replaces only track 0.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                queue.clearTracks()
            }
            actor.isVisible = true
            queue.setAnimation(0, animationName, false)
        }
    }

    /**
     * Lies the dog down ([down]) or sits it up from lying, playing the pose change; a dog already
     * that way changes nothing.
     */
    inner class LieDown(private val down: Boolean) : ScriptAction() {
        override val name = "lieDown($down)"

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            // Reads the pose from the name on track 0: sit_to_lie or any lie/ animation counts as
            // lying.
            val track = dog.trackNames[0]
            val lying = track == "pose_change/sit_to_lie" || track.startsWith("lie/")
            // Example: down is true and track 0 plays lie/default, so the action finishes without
            // playing anything.
            if (lying == down) {
                finish()
                return
            }
            actor.isVisible = true
            // Otherwise the matching transition plays once on track 0.
            queue.setAnimation(0, if (down) "pose_change/sit_to_lie" else "pose_change/lie_to_sit", false)
        }
    }

    inner class HowlAction(private val howlCount: Int) : ScriptAction() {
        override fun getActionName() = "howl"

        override fun advance(dt: Float) {
            advanceBy(0, dt)
        }

        override fun onStart() {
            actor.isVisible = true
            val eactor = params.vector()
            eactor.values()[0] = 0f
            eactor.values()[1] = 0f
            var count = howlCount
            // A count of 0 is treated as one howl; a negative count runs the loop no times.
            if (count == 0) count = 1
            val self = this@DogBase
            // Every sound and event fires in this one call while the animations queue: howlCount 3
            // gives three sounds and three dog_bark events at once, and three sit/howls queued on
            // track 0.
            for (i in 0..<count) {
                sensor.playSoundById("village_dog_howl")
                queue.addAnimation(0, "sit/howls", false, true)
                // The event carries this script as its source.
                runner.dispatch(EventBus.Event("dog_bark", self))
            }
        }
    }

    inner class AllowHeadAction(private val allowed: Boolean) : ScriptAction() {
        override fun getActionName() = "allowHead($allowed)"

        override fun onStart() {
            // Applies the setting and finishes in the same step.
            dog.setAnimationsEnabled(allowed)
            finish()
        }
    }

    companion object
}

// The dog scripts' own spellings of members of the walk params and vectors.
private fun ScriptSpineActor.Params.vector() = velocity
private fun Vector2.values() = toArray()
