package script

import geom.Vector2
import movement.ScriptAction
import rs.core.event.Signal
import scripting.Script
import util.ItemUtil
import village.Person
import village.SceneRoot
import village.ScriptSpineActor

/**
 * The base of everything a script queue runs: single actions and whole scripts. Starting it runs
 * onSetup, onEnter and onStart; finishing or cancelling it runs onStop, dispatches a [FinishEvent]
 * on [onFinish] and then calls the callback set with [setCallback].
 */
open class Action : Script() {
    /** Dispatches a [FinishEvent] when this action ends; a script also dispatches one when a pair phase ends (EndAction). */
    val onFinish = Signal()
    private var callback: ((Action) -> Unit)? = null

    /** True while the action runs: started and neither finished nor cancelled. */
    open val isActive: Boolean
        get() = isRunning

    /** [callback] runs once this action has ended, after the finish event. */
    fun setCallback(callback: (Action) -> Unit) {
        this.callback = callback
    }

    override fun doScriptStart() {
        onSetup()
        onEnter()
        if (isRunning) onStart()
    }

    override fun doScriptEnd() {
        onStop()
        onFinish.dispatch(FinishEvent(this))
        callback?.invoke(this)
    }

    open fun onSetup() {}

    open fun onEnter() {}

    open fun onStart() {}

    open fun onStop() = onExit()

    /** Runs from [onStop], for scripts that hook in under this name (CharacterScene). */
    protected open fun onExit() {}

    /** What [onFinish] carries: the action that ended (or whose pair phase ended). */
    class FinishEvent(val action: Action) {
        val isCancelled: Boolean
            get() = action.isCancelled
    }

    /** Waits until [target] has ended; a target that has already ended, or none, lets it pass at once. */
    class Wait(private val target: Script?) : Action() {
        private val listener: (Any?) -> Unit = { finish() }

        override fun onStart() {
            if (target == null || target.isFinished) finish() else target.onFinishSignal.add(listener)
        }

        override fun onStop() {
            target?.onFinishSignal?.remove(listener)
        }
    }

    /**
     * Takes the actor to [target]: it walks straight to the target's place at its walking speed,
     * playing its walk animation, stands there facing the target's direction and, when the
     * target is a [Person] and [runsRole] is set, runs the script that the person hands out.
     */
    class Target(private val target: SceneRoot, private val runsRole: Boolean = true) : ScriptSpineActor("target") {
        override fun onStart() {
            // An actor that the arena reset comes on stage (spawns) before it goes to its place.
            if (!actor.isHidden) actor.activate()
            if (target.isWalkTarget) enqueueCommand(Approach())
            addCallbackNow { target.placeActor(actor) }
            if (runsRole && target is Person) runScript(target.createScript())
            onScriptFinished()
        }

        private inner class Approach : ScriptAction() {
            private var goal = Vector2()

            override fun begin() {
                val actor = actor
                goal = Vector2(target.getWorldX(landscape, actor.direction), target.getWorldZ(this@Target))
                val dx = goal.x - actor.worldX
                if (dx != 0f) actor.direction = ItemUtil.directionOf(dx)
                queue.setAnimation(0, actor.getFullAnimationName("default"), true)
            }

            override fun update(dt: Float) {
                val actor = actor
                val way = goal - worldPosition
                val step = speed * dt
                if (way.length <= step) {
                    actor.worldX = goal.x
                    actor.worldZ = goal.y
                    actor.setStand()
                    finish()
                    return
                }
                val move = way * (step / way.length)
                actor.worldX += move.x
                actor.worldZ += move.y
            }
        }
    }
}
