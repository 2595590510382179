/*
 * Runs idle actions for a cat. Each empty-queue update pushes one of the two licking actions at
 * equal weight, then ends the script half the time. When it is entered, a standing cat with
 * autoEnabled set first pushes an IdleScript with even odds.
 */
package cat

import animal.script.CatPose
import kotlin.random.Random
import util.WeightedRandom
import movement.IdleScript
import village.cat.action.CatLickFrontAction
import village.cat.action.CatLickBackAction
import yo.nativeland.village.ActivityResult

class CatIdle : CatScript() {
    private var actionChance = 0.5f
    /**
     * CatFisher turns it off while stealing so the idle adds no IdleScript.
     */
    var autoEnabled: Boolean = true

    private fun startFirstAction() {
        pushScript(CatLickFrontAction())
    }

    private fun startSecondAction() {
        pushScript(CatLickBackAction())
    }

    /**
     * Lets every activity request pass.
     */
    override fun getActivityMode(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onUpdateActivity() {
        // Runs one of the actions, chosen by weight
        WeightedRandom.pick(
            0.5f to { startFirstAction() },
            0.5f to { startSecondAction() },
        )
        if (Random.nextFloat() < actionChance) {
            onScriptFinished()
        }
    }

    override fun onActivate() {
        if (autoEnabled && cat.pose == CatPose.STAND) {
            if (Random.nextFloat() < 0.5f) {
                pushScript(IdleScript())
            }
        }
    }
}
