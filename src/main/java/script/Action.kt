package script

import app.actor.SpineActor
import rs.core.event.Signal
import scripting.Script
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

    open fun onStop() {}

    /** What [onFinish] carries: the action that ended (or whose pair phase ended). */
    class FinishEvent(val action: Action) {
        val isCancelled: Boolean
            get() = action.isCancelled
    }

    /** Waits until [target] has ended; a target that has already ended lets it pass at once. */
    class Wait(private val target: Script) : Action() {
        private val listener: (Any?) -> Unit = { finish() }

        override fun onStart() {
            if (target.isFinished) finish() else target.onFinishSignal.add(listener)
        }

        override fun onStop() {
            target.onFinishSignal.remove(listener)
        }
    }

    /**
     * Takes the actor to [target]: it walks straight to the target's place at its walk speed,
     * playing its walk animation, stands there facing the target's direction and, when the
     * target is a [Person], runs the script that the person hands out.
     */
    class Target(private val target: SceneRoot) : ScriptSpineActor("target") {
        override fun onStart() {
            enqueueCommand(target.createWalk(this))
            if (target is Person) runScript(target.createScript())
            onScriptFinished()
        }
    }
}
