package app.cats

import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import animal.script.CatPose
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import app.village.DogActor
import movement.AnimationAction
import movement.ShowAction
import movement.SyncAction
import village.ScriptSpineActor

class DogEatsSausage(grandpa: GrandpaActor, dog: DogActor)
    : GrandpaFeedActivity("dog_eats_sausage", grandpa, dog) {
    init {
        scale = 120f
    }

    override fun onBeforeFinish() {
        val spine = dog.spine
        spine.setAttachment("mouth", "")
        dog.mouthVisible = true
    }

    override fun onSetup() {
        state = pickRandomState()
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        s.enqueueCommand(ShowAction(false))
        // The whistle plays only when bit 0 of flags is clear.
        if ((s.flags and 1u) == 0u)
            s.addPlayAnimation("dog/whistle")
        // Side A queues addDogFeed and side B queues addGrandpaFeed.
        addDogFeed(s)
        s.enqueueCommand(SyncAction())
        s.enqueueCommand(ShowAction(false))
        // Each side finishes its actor's activity and extracts its AI only after the final sync.
        s.addCallbackNow {
            s.actor.finishActivity()
            s.extractAI()
        }
    }

    override fun thinkingB(sb: ScriptSpineActor) {
        require(sb is ScriptDog) {"not ScriptDog, s=$sb"}
        // Stands the dog up before the walk to the target.
        sb.setAnimationPose(CatPose.STAND)
        sb.enqueueCommand(AnimationAction("walk"))
        sb.runScript(GoToTargetScript(ApproachWalk()))
        addGrandpaFeed(sb)
        sb.enqueueCommand(SyncAction())
        sb.addCallbackNow {
            sb.actor.finishActivity()
            sb.extractAI()
        }
    }
}
