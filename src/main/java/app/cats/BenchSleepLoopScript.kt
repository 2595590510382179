/*
 * Pairs a bench scene script (A) with a grandma bench script (B) in a sleep loop. On its first
 * thinking turn, B queues a start animation and several idle loops, and on its next turn it queues
 * the finish animation. A keeps queuing sleep-snore steps until B has queued that finish, then
 * ends. The sleepFinished flag, set only by B's second turn, is what lets A end. A's thinking also
 * keeps A's target actor one pseudoZ unit above B's actor.
 */
package app.cats

import script.Action
import app.grandma.scripts.GrandmaBenchScript
import app.grandpa.BenchScene
import random.RandomSource
import movement.EndAction
import village.ScriptSpineActor

/**
 * Script A sleeps on the bench while script B plays its sleep start, idle and finish animations.
 */
class BenchSleepLoopScript(a: ScriptSpineActor, b: ScriptSpineActor, startNow: ScriptPairSync.StartMode) :
    ScriptPairSync(a, b, startNow) {
    private var sleepStarted = false
    private var sleepFinished = false

    override fun onBeforeFinish() {
        scriptA.targetActor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is BenchScene)

        // For example, B's actor at worldZ 10 puts A's target actor at pseudoZ 11; onBeforeFinish
        // clears it back to NaN.
        s.addCallbackNow { s.raiseAbove(s, this, it) }

        if (sleepFinished) {
            s.enqueueCommand(EndAction())
        } else {
            s.enqueueCommand(s.SleepAction())
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaBenchScript)

        // B's first turn takes the else branch and its second takes this one. From then on, A's
        // next turn queues EndAction instead of another snore.
        if (sleepStarted) {
            s.enqueueCommand(s.AnimationAction("bench/sleep_finish"))
            s.enqueueCommand(EndAction())
            sleepFinished = true
        } else {
            s.enqueueCommand(s.AnimationAction("bench/sleep_start"))
            val n = RandomSource.DefaultRandom.nextInt(5, 7)
            // The range 0 .. n includes n, so n + 1 idle loops are queued; n = 5 gives six.
            for (i in 0 .. n) {
                s.enqueueCommand(s.AnimationAction("bench/sleep_idle"))
            }
            sleepStarted = true
        }
    }

    private fun ScriptSpineActor.raiseAbove(
        script: ScriptSpineActor,
        loopSleep: BenchSleepLoopScript,
        action: Action
    ) {
        script.targetActor.pseudoZ = loopSleep.scriptB.actor.worldZ + 1f
    }
}

private fun BenchScene.SleepAction() = SleepSnoreAction()
