/*
 * Runs a dog script that may open with a pee sequence. While idle it keeps picking a walk, sit,
 * lie or howl script by weight, and after each pick it may end itself at random. It passes on
 * every activity request.
 */
package app.village

import idle.DogHowlScript
import idle.DogLieScript
import idle.DogSitScript
import util.RandomUtil
import util.WeightedRandom
import yo.nativeland.village.ActivityResult as ActivityDecision
import walk.DogWalkScript
import kotlin.random.Random

class PeeDog : DogBase() {
    /**
     * The receiver only scopes the call; WeightedRandom.pick does the picking over the given
     * weight and action pairs.
     */
    private fun RandomUtil.runWeighted(vararg actions: Pair<Float, () -> Unit>) = WeightedRandom.pick(*actions)

    /**
     * Chance, after each idle pick, that the script finishes.
     */
    private var peeChance = 0.5f

    private fun startPeeSequence() {
        // walk/start plays first, then one of the two follow-ups, with equal weight.
        playScript("walk/start")
        RandomUtil.runWeighted(
            0.5f to {
                playScript("idle/peeing")
            },
            0.5f to {
                playScript("idle/shakes_off")
            }
        )
    }

    override fun canStartActivity(activityId: String): ActivityDecision {
        return ActivityDecision.PASS
    }

    override fun onIdle() {
        RandomUtil.runWeighted(
            0.7f to {
                queueCommand(DogWalkScript())
            },
            0.5f to {
                queueCommand(DogSitScript())
            },
            0.5f to {
                queueCommand(DogLieScript())
            },
            0.2f to {
                queueCommand(DogHowlScript())
            }
        )
        // With peeChance at 0.5, half the idle picks also end the script.
        if (Random.nextFloat() < peeChance) {
            onScriptFinished()
        }
    }

    override fun onEnter() {
        // Half the time the pee sequence plays and the script finishes; otherwise onEnter does
        // nothing and idling takes over.
        if (Random.nextFloat() < 0.5f) {
            startPeeSequence()
            onScriptFinished()
        }
    }
}
