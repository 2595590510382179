package script

import app.actor.SpineActor
import movement.AnimationAction
import movement.ScriptAction
import rs.lib.mp.pixi.DisplayObjectContainer
import village.Scene
import village.ScriptSpineActor

/**
 * The base of the scenes of the people (grandpa's scenes and grandma's scripts): a script that
 * also watches for actors coming near (addApproachData / onApproach).
 */
abstract class DelayActions(id: String) : ScriptSpineActor(id) {
    private val approaches = ArrayList<Scene.ApproachData>()

    /** Watches for [data]'s actor; onApproach hears it once it comes within its distance. */
    fun addApproachData(data: Scene.ApproachData) {
        approaches.add(data)
    }

    open fun onApproach(data: Scene.ApproachData) {}

    /** Runs as the scene stops, after onStop's own work (the grandpa scenes' spelling). */
    open fun onHide() {}

    override fun onStop() = super.onStop().also { onHide() }

    /** The weight of this scene when grandpa draws his next activity (GrandpaWanderScript). */
    open fun getRandomWeight(): Float = 1f

    override fun update(delta: Long) {
        super.update(delta)
        for (data in approaches.toList()) {
            if (data.actor != null) continue
            val other = (actor.parent as? DisplayObjectContainer)?.children?.firstOrNull { it.name == data.name } as? SpineActor ?: continue
            if (other.worldPositionXZ.distance(worldPosition) <= data.maxDistance) {
                data.actor = other
                onApproach(data)
            }
        }
    }

    /**
     * A piece of a person's behaviour run in the queue: play() starts it; it ends after the
     * duration set with setDuration (seconds) or, without one, when the animation on track 0
     * completes.
     */
    abstract class Behavior : ScriptAction() {
        private var duration = Float.NaN

        abstract fun play()

        fun setDuration(seconds: Float) {
            duration = seconds
        }

        /** A scene variant may play. */
        open fun canPlayScene(): Boolean = true

        /** The (actor, house) animation pair to play instead of the behaviour's own, if any. */
        open fun getDefaultSequence(): Pair<String, String>? = null

        /** The scene that runs this behaviour. */
        fun getActions(): DelayActions = script as DelayActions

        override fun begin() {
            play()
        }

        override fun update(dt: Float) {
            advanceTime(dt)
            if (duration.isNaN()) updateTrack(0, dt) else if (time >= duration) finish()
        }
    }

    /** Standing idle until something else takes over. */
    open class DefaultBehavior : Behavior() {
        override fun play() {
            script!!.actor.setStand()
        }
    }

    /**
     * Plays walk animation [anim] of animation set [set]; a looping one keeps playing while the
     * queue goes on, any other ends when it completes.
     */
    class WalkAnimation(anim: String, private val set: String, private val loop: Boolean = false) : AnimationAction(anim) {
        override val name: String
            get() = "walk($animationName, $set)"

        init {
            setLoop(loop)
        }

        override fun begin() {
            super.begin()
            if (loop) finish()
        }
    }

    companion object {
        /** The delay step, under the name the scenes call it by (DelayActions.DelayAction(ms)). */
        fun DelayAction(ms: Long) = movement.DelayAction(ms)
    }
}
