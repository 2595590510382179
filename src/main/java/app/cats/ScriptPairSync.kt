package app.cats

import script.Action
import app.actor.SpineActor
import village.ScriptSpineActor

/**
 * Base for a scene that drives two scripts, A and B, together.
 */
abstract class ScriptPairSync {
    /**
     * Lateinit: with the actor constructor these are only assigned in start(), so reading them
     * earlier throws.
     */
    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor
    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isActorAReady = false
        private set
    var isActorBReady = false
        private set

    private var enabled = true
    enum class StartMode { BOTH, A, B, NONE }
    private var startMode = StartMode.BOTH
    private val roleScripts = HashMap<SpineActor, ScriptSpineActor>()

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
        if (script.actor.isAttached()) {
            script.actor.detachFromParent()
        }
        // The controller is reset and restarted only if this pair's thinking function was still
        // the script's AI; otherwise it is left untouched.
        if (script.removeAIIfCurrent(if (script == scriptA) this::thinkingA else this::thinkingB)) {
            script.controller.reset()
            if (script.isActive) {
                script.controller.start()
            }
        }
        script.activeSet.clear()
    }

    private fun onActorAReady(action: Action.FinishEvent) {
        isActorAReady = scriptA.isCancelled
        // Check if we already have been interrupted.
        if (isFinished) {
            return
        }
        // A cancelled script ends the whole pair; otherwise only this script is reset and the
        // partner keeps running.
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
        // finish() may run only once. The ready handlers return early on isFinished, so a late
        // finish event does not call it again.
        check(!isFinished)

        isFinished = true
        onBeforeFinish()
        resetScript(scriptA)
        resetScript(scriptB)
    }

    protected open fun onSetup() {}

    /** [script] is the script that [actor] plays this scene with; start() takes it for the actor's side. */
    protected fun <T : ScriptSpineActor> roleScript(actor: SpineActor, script: T): T {
        roleScripts[actor] = script
        return script
    }

    fun start() {
        if (isStarted) return
        isStarted = true

        val actorA = actorA
        val actorB = actorB
        // Only set by the actor constructor. A side without a role script takes the actor's current
        // script, which must be a ScriptSpineActor, or the cast throws.
        if (actorA != null && actorB != null) {
            scriptA = roleScripts[actorA] ?: actorA.script as ScriptSpineActor
            scriptB = roleScripts[actorB] ?: actorB.script as ScriptSpineActor
        }

        scriptA.activeSet.clear()
        scriptB.activeSet.clear()

        // After this, each script's active set holds only its partner.
        scriptA.activeSet.add(scriptB)
        scriptB.activeSet.add(scriptA)

        // Runs before AI injection and before any controller starts, so state made here is ready
        // for the first thinking call.
        onSetup()

        scriptA.injectAI(this, this::thinkingA)
        scriptB.injectAI(this, this::thinkingB)

        scriptA.onFinish.add(this::onActorAReady)
        scriptB.onFinish.add(this::onActorBReady)

        // With NONE, neither controller is reset or started here.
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
