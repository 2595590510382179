package scene

import app.cats.GrandpaFeedActivity
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.village.DogActor
import app.village.DogBase
import movement.SyncAction
import village.ScriptSpineActor

/**
 * Grandpa feeds the dog a lump of sugar from his hand ("dog_eats_sugar"): he whistles, the dog
 * comes up to him, is fed by hand and petted, and both go their way.
 */
class SugarScene(grandpa: GrandpaActor, dog: DogActor) : GrandpaFeedActivity("dog_eats_sugar", grandpa, dog) {
    init {
        scale = 120f
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        playWhistle(s)
        addDogFeed(s)
        s.enqueueCommand(SyncAction())
        s.addCallbackNow {
            s.actor.finishActivity()
            s.extractAI()
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is DogBase) { "not DogBase, s=$s" }
        addDogApproach(s)
        addGrandpaFeed(s)
        s.enqueueCommand(SyncAction())
        s.addCallbackNow {
            s.actor.finishActivity()
            s.extractAI()
        }
    }
}
