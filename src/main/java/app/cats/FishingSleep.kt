package app.cats

import activity.ActivityPlanner
import app.grandpa.GrandpaBaseScene
import cat.Cat
import cat.CatKeeper
import cat.CatFishingTarget
import cat.CatFisher
import app.village.DogPose
import movement.AnimationAction
import movement.EndAction
import movement.MoveBehavior
import movement.SyncAction
import animal.script.CatPose
import village.ScriptSpineActor
import util.ItemUtil
import geom.Vector2

class FishingSleep(a: ScriptSpineActor, b: ScriptSpineActor): ScriptPairSync(a, b, ScriptPairSync.StartMode.BOTH) {
    /**
     * Side A is a CatFisher, which keeps the cat's place by the fisher, and its actor a Cat.
     * Otherwise the casts below throw.
     */
    override fun thinkingA(gpa0: ScriptSpineActor) {
        require(gpa0 is CatFisher)
        val cat = gpa0.actor as Cat
        gpa0.enqueueCommand(SyncAction())
        gpa0.playSpeechScript("grandpa/fisher/fishing_busted")
        // Turns to face the reverse direction and stands the cat up before the run.
        gpa0.addCallbackNow {
            gpa0.setActorDirection(ItemUtil.opposite(gpa0.direction2))
            cat.pose = CatPose.STAND
        }
        gpa0.enqueueCommand(AnimationAction("run"))
        // Runs 200 units toward negative X at the same Z.
        gpa0.enqueueCommand(MoveBehavior(Vector2(-200f+gpa0.actor.worldX, gpa0.actor.worldZ))
            .also { it.setOrthogonal(true) })
        gpa0.enqueueCommand(AnimationAction("walk"))
        val cat1 = gpa0 as CatKeeper
        // An exact walk to the fishing target, where the cat is then set to sit.
        gpa0.enqueueCommand(MoveBehavior(CatFishingTarget(cat1).getPosition(gpa0)).also { it.setExact(true) })
        gpa0.enqueueCommand(DogPose(CatPose.SIT))
        gpa0.enqueueCommand(EndAction())
    }
    override fun thinkingB(gpa: ScriptSpineActor) {
        check(gpa is GrandpaBaseScene)
        // Only the season string "winter" selects the winter script variants.
        val winter = gpa.locale == "winter"
        gpa.enqueueCommand(SyncAction())
        gpa.controller.clear()
        gpa.addPlayAnimation(if(winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        gpa.addPlayAnimation(if(winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
        gpa.addCallbackNow {
            // Records this activity before picking the next one at random.
            gpa.activityLog.record("fishing_sleep")
            gpa.planner.pickNext(ActivityPlanner.Mode.RANDOM)
        }
        gpa.controller.add(EndAction())
    }
}
