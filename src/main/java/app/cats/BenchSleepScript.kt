/*
 * Runs the bench sleep as two matched queues. A (a bench scene) and B (a grandma bench script)
 * each queue four sleep animations from their own scene's list, each followed by a SyncAction, and
 * A adds a finish animation. Both queues hold five SyncAction steps, so their counts match; B's
 * extra SyncAction stands where A plays its finish animation. B's thinking keeps B's target actor
 * one pseudoZ unit above A's actor, and that value is cleared to NaN when the pair finishes.
 */
package app.cats

import script.Action
import app.grandma.scripts.GrandmaBenchScript
import app.grandpa.BenchScene
import movement.EndAction
import movement.SyncAction
import village.ScriptSpineActor

/**
 * Plays the bench sleep animations of both scripts step by step.
 */
class BenchSleepScript(a: ScriptSpineActor, b: ScriptSpineActor, startNow: ScriptPairSync.StartMode) :
    ScriptPairSync(a, b, startNow) {

    override fun onBeforeFinish() {
        scriptB.targetActor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is BenchScene)
        // Reads indices 0 to 3, so the scene's sleep animation list needs at least four entries.
        for (i in 0 until 4) {
            s.enqueueCommand(s.AnimationAction(BenchScene.sleepAnimations[i]))
            s.enqueueCommand(SyncAction())
        }
        s.enqueueCommand(s.AnimationAction("bench/bench_sleep_finish"))
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(EndAction())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        s.addCallbackNow { s.raiseAbove(s, this, it) }
        require(s is GrandmaBenchScript)

        for (i in 0 until 4) {
            s.enqueueCommand(s.AnimationAction(GrandmaBenchScript.sleepAnimations[i]))
            s.enqueueCommand(SyncAction())
        }
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(EndAction())
    }

    private fun ScriptSpineActor.raiseAbove(script: ScriptSpineActor, benchSleep: BenchSleepScript, action: Action) {
        script.targetActor.pseudoZ = benchSleep.scriptA.actor.worldZ + 1f
    }
}

private fun BenchScene.AnimationAction(actionName: String) = AnimAction(actionName)

private val BenchScene.Companion.sleepAnimations get() = getSleepReactionAnims()
