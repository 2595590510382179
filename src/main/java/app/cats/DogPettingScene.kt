package app.cats

import app.grandma.scripts.GrandmaBenchScript
import app.grandpa.BenchScene
import movement.DelayAction
import movement.EndAction
import movement.SyncAction
import app.village.DogBase
import village.Human as HumanKind
import village.ScriptSpineActor

class DogPettingScene(a: ScriptSpineActor, b: ScriptSpineActor, private val human: HumanKind): ScriptPairSync(a, b, ScriptPairSync.StartMode.BOTH) {
    /**
     * One petting pass. thinkingB spends it, then on its next call ends itself and sets done, which
     * makes thinkingA end the dog too.
     */
    private var remaining = 1
    private var done = false

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is DogBase)
        if (done) {
            s.controller.switchTo(EndAction())
            return
        }
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(s.LieDown(true))
        s.enqueueCommand(s.PlayAnim(if (human==HumanKind.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        s.enqueueCommand(s.PlayAnim("idle/lie_default"))
        s.enqueueCommand(DelayAction(1000))
    }

    override fun thinkingB(s: ScriptSpineActor) {
        if (remaining == 0) {
            s.controller.switchTo(EndAction())
            done = true
            return
        }
        remaining--
        s.enqueueCommand(SyncAction())
        if (human==HumanKind.GRANDPA) {
            // Throws IllegalStateException if the script doesn't match the human kind. Other kinds
            // queue only the SyncAction.
            check(s is BenchScene)
            s.enqueueCommand(s.PlayAnim("bench/pet_dog"))
        } else if (human==HumanKind.GRANDMA) {
            check(s is GrandmaBenchScript)
            s.enqueueCommand(s.PlayAnim("bench/pet_dog"))
        }
    }
}

// The petting scene's name for the animation action of each side's script.
private fun DogBase.PlayAnim(name: String) = PlayAnimation(name)
private fun BenchScene.PlayAnim(name: String) = AnimAction(name)
private fun GrandmaBenchScript.PlayAnim(name: String) = BenchActionCommand(name)
