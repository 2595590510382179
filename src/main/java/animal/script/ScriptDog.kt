package animal.script

import geom.Vector2
import movement.MoveBehavior
import movement.ScriptAction
import navigation.NavGraph
import village.ScriptSpineActor

/** The base of the animals' scripts: a script whose actor is an animal. */
abstract class ScriptDog(id: String) : ScriptSpineActor(id) {
    val animal: AnimalBase
        get() = actor as AnimalBase

    /** Queues the change of the animal's body into [pose]. */
    fun setAnimationPose(pose: CatPose) {
        enqueueCommand(animal.getPoseMotion(pose))
    }

    // The animal scripts' own names of hooks: getBlendTime (dogs) and getTransitionTime (cats) for
    // getTransitionDuration, onUpdate(ms) for update(ms); allowTransition between nav nodes.
    override fun getTransitionDuration(cur: String, next: String): Float = getBlendTime(cur, next)
    open fun getBlendTime(cur: String, next: String): Float = getTransitionTime(cur, next)
    open fun getTransitionTime(cur: String, next: String): Float = super.getTransitionDuration(cur, next)
    override fun update(delta: Long) = onUpdate(delta)
    open fun onUpdate(deltaMs: Long) {}
    open fun allowTransition(from: NavGraph.Node, to: NavGraph.Node): Boolean = true

    /** The animal stands up, walks out of the viewport on the side it faces and leaves. */
    class ExitScript : ScriptDog("exit") {
        override fun onEnter() {
            val animal = animal
            setAnimationPose(CatPose.STAND)
            enqueueCommand(MoveBehavior(Vector2(animal.getOffViewportWorldX(animal.direction), animal.worldZ)))
            addCallbackNow { animal.exited() }
            onScriptFinished()
        }
    }

    /** The animal faces [direction] and sits down; an instant one sits without the animation. */
    class SitAction(private val direction: Int) : ScriptAction() {
        private var instant = false
        private var motion: ScriptAction? = null

        fun setInstant(instant: Boolean) {
            this.instant = instant
        }

        override fun begin() {
            val animal = script!!.actor as AnimalBase
            animal.direction = direction
            if (instant || animal.pose == CatPose.SIT) {
                animal.pose = CatPose.SIT
                finish()
                return
            }
            val m = animal.getPoseMotion(CatPose.SIT)
            motion = m
            m.script = script
            m.host = host
            m.start()
            if (m.isFinished) finish()
        }

        override fun doScriptTick(delta: Long) {
            val m = motion ?: return
            m.tick(delta)
            if (m.isFinished) finish()
        }

        override fun doScriptCancel() {
            motion?.cancel()
        }
    }
}
