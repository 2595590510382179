/*
 * Plays the end of a fishing sleep in which the cat is caught, with both sides starting together.
 * Side A must be a CatFisher whose actor is a Cat. After a sync and a speech, it turns the actor
 * to face the other way, stands the cat, runs it 200 units left and walks it back to the exact
 * spot CatFishingTarget gives. There it sits the cat and ends. Side B syncs and clears its
 * controller. It then queues two closing scripts chosen by season, logs the activity, picks
 * grandpa's next one at random and ends.
 */
package app.cats

import activity.ActivityPlanner
import app.grandpa.GrandpaBaseScene
import cat.Cat
import cat.CatFishingTarget
import cat.CatFisher
import app.village.DogPose as CatPoseChangeAction
import movement.AnimationAction as PlayAnimation
import movement.EndAction
import movement.MoveBehavior as WalkAction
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
        gpa0.addCallbackNow {
            // direction2 is turned through ItemUtil.opposite, so the actor faces away from its
            // current direction.
            gpa0.setActorDirection(gpa0.direction2.reverse())
            cat.pose = CatPose.STAND
        }
        gpa0.enqueueCommand(PlayAnimation("run"))
        // The target keeps the current z and subtracts 200 from world x, so an actor at x 500 runs
        // to x 300.
        gpa0.enqueueCommand(WalkAction(Vector2(-200f+gpa0.actor.worldX, gpa0.actor.worldZ))
            .also { it.setOrthogonal(true) })
        gpa0.enqueueCommand(PlayAnimation("walk"))
        gpa0.enqueueCommand(WalkAction(CatFishingTarget(gpa0).getPosition(gpa0)).also { it.setExact(true) })
        gpa0.enqueueCommand(CatPoseChangeAction(CatPose.SIT))
        gpa0.enqueueCommand(EndAction())
    }
    override fun thinkingB(gpa: ScriptSpineActor) {
        check(gpa is GrandpaBaseScene)
        // Only a season equal to "winter" selects the winter_fishing scripts; any other season
        // uses the plain ones.
        val winter = gpa.landscape2.context.model.day.getSeason() == "winter"
        gpa.enqueueCommand(SyncAction())
        gpa.controller.clear()
        gpa.playScript(if(winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        gpa.playScript(if(winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
        gpa.addCallbackNow {
            // Recording the activity comes before pickNext, so the log already holds
            // "fishing_sleep" when the planner chooses.
            gpa.activityLog.record("fishing_sleep")
            gpa.planner.pickNext(ActivityPlanner.Mode.RANDOM)
        }
        gpa.controller.add(EndAction())
    }
}

// The fishing scene's own spellings of a direction turn, of the script's animation queue and of grandpa's planner.
private fun Int.reverse() = ItemUtil.opposite(this)
private fun ScriptSpineActor.playScript(name: String) = addPlayAnimation(name)
private val GrandpaBaseScene.planner get() = grandpa.planner
/**
 * The activity log is the log of the planner that belongs to grandpa.
 */
private val GrandpaBaseScene.activityLog get() = planner.log
