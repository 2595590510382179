/*
 * Drives a paired scene between a grandpa scene script (side A) and a dog script (side B) as a
 * GrandpaFeedActivity named "dog_eats_sausage", with a distance of 120 set at construction.
 * onSetup picks a random state before either side runs. Each side queues its commands on its own
 * script, ends with a SyncAction and then a callback that finishes its actor's activity and
 * extracts its AI. onBeforeFinish sets the dog's "mouth" attachment and makes its mouth visible.
 */
package app.cats

import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import animal.script.CatPose
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import app.village.DogActor
import movement.AnimationAction as PlayAnimation
import movement.ShowAction
import movement.SyncAction
import village.ScriptSpineActor

class DogEatsSausage(grandpa: GrandpaActor, dog: DogActor)
    : GrandpaFeedActivity("dog_eats_sausage", grandpa, dog) {
    init {
        setDistance(120f)
    }

    override fun onBeforeFinish() {
        val spine = dog.spine
        spine.setAttachment("mouth", "")
        dog.setMouthVisible(true)
    }

    override fun onSetup() {
        setState(pickRandomState())
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        s.enqueueCommand(ShowAction(false))
        // Bit 0 of flags decides the whistle: when it is clear the whistle script is queued, and
        // when it is set side A goes straight on to the dog-side commands.
        if ((s.flags and 1u) == 0u)
            s.playScript("dog/whistle")
        playDogSide(s)
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(ShowAction(false))
        s.addCallbackNow {
            s.actor.finishActivity()
            s.extractAI()
        }
    }

    override fun thinkingB(sb: ScriptSpineActor) {
        // A wrong script type fails here with IllegalArgumentException, and the message names the
        // script that was passed.
        require(sb is ScriptDog) {"not ScriptDog, s=$sb"}
        // The dog is set standing with a walk animation before GoToTargetScript moves it with
        // ApproachWalk.
        sb.pose = CatPose.STAND
        sb.enqueueCommand(PlayAnimation("walk"))
        sb.runScript(GoToTargetScript(ApproachWalk()))
        playGrandpaSide(sb)
        sb.enqueueCommand(SyncAction())
        sb.addCallbackNow {
            sb.actor.finishActivity()
            sb.extractAI()
        }
    }
}

// The sausage scene's own spellings of members of the scripts it drives.
private fun ScriptSpineActor.playScript(name: String) = addPlayAnimation(name)
/**
 * Reading pose returns the animal's current pose, and assigning it goes through setAnimationPose.
 */
private var ScriptDog.pose: CatPose get() = animal.pose; set(value) = setAnimationPose(value)
