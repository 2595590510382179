/*
 * Couples two scripts for the length of a scene. start links each script to the other, runs
 * onSetup, injects thinkingA and thinkingB as their AI, registers finish listeners, and restarts
 * the controllers that the start mode names. When one script finishes, a cancelled end finishes
 * the whole pair, while a normal end releases only that script. finish flags the pair, runs
 * onBeforeFinish and releases both scripts through resetScript, which undoes start's work for one
 * script. start must run before finish, because scriptA and scriptB are lateinit.
 */
package app.cats

import script.Action
import app.actor.SpineActor
import movement.RunScript
import scripting.Script
import village.ScriptSpineActor

/**
 * Base for a scene that drives two scripts, A and B, together.
 */
abstract class ScriptPairSync {
    /**
     * Set either by the script constructor or by start, from actorA and actorB, when the actor
     * constructor was used.
     */
    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor
    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    var isStarted = false
        private set
    var isFinished = false
        private set
    val isInteractionFinished: Boolean get() = isFinished
    /**
     * Records whether the script had been cancelled when its finish listener last ran.
     */
    var isActorAReady = false
        private set
    var isActorBReady = false
        private set

    private var enabled = true
    enum class StartMode { BOTH, A, B, NONE }
    private var startMode = StartMode.BOTH

    /**
     * Actor form: the scripts are resolved in start from each actor's current script, and the
     * start mode stays BOTH.
     */
    constructor(actorA: SpineActor, actorB: SpineActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        this.startMode = startNow
    }

    private fun resetScript(script: ScriptSpineActor) {
        script.actor.pseudoZ = Float.NaN
        // Clears the scene link only if it still points at this pair, so a later scene is left
        // alone.
        if (script.actor.scene === this) script.actor.scene = null
        // An actor whose part in the scene was finished leaves the scene's activity with it.
        val id = script.actor.activity ?: script.actor.goingActivity
        if (id != null && !script.actor.isActivity(id)) script.actor.resetActivity()
        if (script.actor.hasParent) {
            script.actor.removeFromParent()
        }
        // A bound reference to the same member on the same receiver compares equal, so this
        // matches the one injected in start. Only then is the controller reset, and it is
        // restarted only if the script is active.
        if (script.removeAIIfCurrent(if (script == scriptA) this::thinkingA else this::thinkingB)) {
            script.controller.reset()
            if (script.isActive) {
                script.controller.start()
            }
        }
        // Drops the partner link added in start.
        script.activeSet.clear()
        // The script has left the pair: its later ends belong to other pairs, not to this one.
        script.onFinish.remove(if (script == scriptA) this::onActorAReady else this::onActorBReady)
    }

    private fun onActorAReady(action: Action.FinishEvent) {
        // A cancelled end of A finishes the whole pair; a normal end releases only A.
        isActorAReady = scriptA.isCancelled
        // Check if we already have been interrupted.
        if (isFinished) {
            return
        }
        if (scriptA.isCancelled) {
            finish()
        } else {
            resetScript(scriptA)
        }
    }

    private fun onActorBReady(action: Action.FinishEvent) {
        isActorBReady = scriptB.isCancelled

        // Check if we already have been interrupted.
        if (isFinished) {
            return
        }

        if (scriptB.isCancelled) {
            finish()
        } else {
            resetScript(scriptB)
        }
    }

    protected open fun onBeforeFinish() { }

    open fun finish() {
        // A second call throws IllegalStateException. The finish listeners return early once
        // isFinished is set, so they never reach this check a second time.
        check(!isFinished)

        isFinished = true
        onBeforeFinish()
        resetScript(scriptA)
        resetScript(scriptB)
    }

    protected open fun onSetup() {}

    fun start() {
        // Repeated calls do nothing.
        if (isStarted) return
        isStarted = true

        val actorA = actorA
        val actorB = actorB
        if (actorA != null && actorB != null) {
            scriptA = actorA.currentScript as ScriptSpineActor
            scriptB = actorB.currentScript as ScriptSpineActor
        }

        // After these steps, each activeSet holds exactly the partner script.
        scriptA.activeSet.clear()
        scriptB.activeSet.clear()

        scriptA.activeSet.add(scriptB)
        scriptB.activeSet.add(scriptA)

        onSetup()

        scriptA.injectAI(this, this::thinkingA)
        scriptB.injectAI(this, this::thinkingB)

        scriptA.onFinish.add(this::onActorAReady)
        scriptB.onFinish.add(this::onActorBReady)

        // NONE restarts neither controller.
        when (startMode) {
            StartMode.BOTH -> {
                scriptA.controller.reset()
                scriptB.controller.reset()
                scriptA.controller.start()
                scriptB.controller.start()
            }
            StartMode.A -> {
                scriptA.controller.reset()
                scriptA.controller.start()
            }
            StartMode.B -> {
                scriptB.controller.reset()
                scriptB.controller.start()
            }
            StartMode.NONE -> {}
        }
    }

    abstract fun thinkingA(s: ScriptSpineActor)
    abstract fun thinkingB(s: ScriptSpineActor)
}

private val SpineActor.hasParent: Boolean get() = isAttached()

private fun SpineActor.removeFromParent() = detachFromParent()

/**
 * The innermost script running on the actor: while a script runs another script as a sub-script
 * (RunScript), the sub-script is the current one.
 */
val SpineActor.currentScript: Script?
    get() {
        var current: Script? = script
        while (true) {
            // For example, if an actor's script S runs T through RunScript and T is running, the
            // walk returns T; if T has stopped, it returns S.
            val sub = ((current as? ScriptSpineActor)?.controller?.current as? RunScript)?.childScript as? ScriptSpineActor
            if (sub == null || !sub.isRunning) return current
            current = sub
        }
    }
