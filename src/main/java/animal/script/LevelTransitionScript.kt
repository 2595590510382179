/*
 * Moves an AnimalBase one level up or down. onEnter queues the level pose's animation on the new
 * level's spine, then a callback that sets the animal's levelId to that level, and then calls
 * onScriptFinished. Activities are always rejected while it runs.
 */
package animal.script

import script.Action
import app.log.Logger
import app.scene.walk.WalkMap
import movement.AnimationAction
import yo.nativeland.village.ActivityResult
import village.ScriptSpineActor
import yo.nativeland.village.map.VillageLevel

class LevelTransitionScript(private val direction: Int) : ScriptSpineActor("transition") {
    override fun onActivity(id: String): ActivityResult {
        // REJECT makes this transition refuse any activity offered while it runs.
        return ActivityResult.REJECT
    }

    /**
     * The cast throws ClassCastException when the actor is not an AnimalBase.
     */
    val animal: AnimalBase
        get() = actor as AnimalBase

    override fun onEnter() {
        // Throws IllegalStateException when the animal has no zone, before any level is read.
        check(animal.levelObject.id != WalkMap.Zone.NONE)
        // Up (3) animates with upLevel and upPose. Down (4) uses downLevel and pose. Any other
        // direction throws.
        if (this.direction == 3) {
            if (animal.levelObject.id == WalkMap.Zone.BACKYARD) {
                Logger.setCustomKey("animal", animal.toString())
                Logger.setCustomKey("animal.name", animal.name)
                error("up from backyard")
            }
            // This cast throws if upLevel is not a VillageLevel.
            val level = animal.levelObject.upLevel as VillageLevel
            // checkNotNull throws when the current level has no up pose.
            val pose = checkNotNull(animal.levelObject.upPose)
            enqueueCommand(
                AnimationAction(
                    pose.animationName,
                    "motion",
                    level.spine,
                    pose.timeScale,
                )
            )
            addCallbackNow { applyUpLevel(level, it) }
        }
        else if (direction == 4) {
            val level = animal.levelObject.downLevel
            // A missing down level throws with the current level id and the animal's name.
            if (level == null) {
                error("down level is null, levelId=${animal.levelId}, animal=${animal.name}")
            }
            val pose = checkNotNull(animal.levelObject.pose)

            enqueueCommand(
                AnimationAction(
                    pose.animationName,
                    "motion",
                    level.spine,
                    pose.timeScale,
                )
            )
            // The level id changes only when this callback is reached in the queue, after the
            // animation command.
            addCallbackNow { applyDownLevel(level, it) }
        }
        else error("Unexpected direction=$direction")
        // Runs for both directions right after the commands are queued.
        onScriptFinished()
    }

    private fun applyUpLevel(level: VillageLevel, it: Action) {
        animal.levelId = level.id
    }

    private fun applyDownLevel(level: VillageLevel, it: Action) {
        animal.levelId = level.id
    }
}
