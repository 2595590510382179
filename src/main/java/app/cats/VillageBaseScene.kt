package app.cats

import app.actor.SpineActor
import app.load.LoadStateHolder
import app.scene.walk.ContextBinder
import village.ScriptSpineActor
import village.VillageArena
import village.VillageLandscape

abstract class VillageBaseScene(actorA: SpineActor, actorB: SpineActor) :
    ScriptPairSync(actorA, actorB) {
    private val villageLandscape: VillageLandscape =
        actorA.landscape as VillageLandscape
    private var stepIndex: Int
    val arena: VillageArena
        get() = villageLandscape.arena

    protected val currentStep: Int
        get() = stepIndex

    // Both actors advance the counter, so two ticks make one scene step.
    protected val halfStep: Int
        get() = stepIndex / 2

    val contextBinder: ContextBinder
        get() = arena.contextBinder

    val loadStateHolder: LoadStateHolder
        get() = arena.loadStateHolder

    /**
     * onStep fires only on even values, once per scene step, before the caller reads halfStep.
     */
    protected fun setStep(value: Int) {
        stepIndex = value
        if (stepIndex % 2 == 0) {
            onStep()
        }
    }

    protected open fun onStep() {
        updateState()
        randomizeAnims()
    }

    // The same hook under the names some scenes override.
    protected open fun updateState() {}
    protected open fun randomizeAnims() {}

    /** Releases what the scene made; a scene that made nothing has nothing to release. */
    open fun dispose() {}

    /** The next scene step, under the name the fight scene uses (its onStep calls it). */
    protected open fun advance() {}

    // The spellings the scenes use for the counter.
    protected fun stepCount(): Int = currentStep
    protected fun setStepCount(value: Int) = setStep(value)
    protected fun roundIndex(): Int = halfStep
    protected fun turnCount(): Int = currentStep
    protected fun setTurnCount(value: Int) = setStep(value)
    protected fun roundCount(): Int = halfStep
    protected val round: Int
        get() = halfStep
    @set:JvmName("stepValue") protected var step: Int
        get() = currentStep
        set(value) = setStep(value)
    protected fun firstScript(): ScriptSpineActor = scriptA
    protected fun secondScript(): ScriptSpineActor = scriptB

    init {
        // Starting at -1 makes the first tick land on 0. stepIndex 0, 1, 2, 3 then gives halfStep
        // 0, 0, 1, 1, so both actors see the start step.
        stepIndex = -1
    }
}
