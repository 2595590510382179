/*
 * Moves the animal to a SceneRoot target. onEnter either places it on the spot, turns it to face a
 * non-walk target, or queues stand, walk-motion and move commands. When the target lies on another
 * level, the animal first walks off the nearer edge, hides, waits the travel time and is
 * repositioned, and the walk to the target point is queued after that. pickTransition then chooses
 * a random exit matching direction2; for an available Person target it runs the target's own
 * script, whose callback goes that way and finishes. goDirection turns the actor, or hands up and
 * down moves to LevelTransitionScript.
 */
package animal.script

import script.Action
import app.actor.SpineActor
import config.AppConfig
import util.ItemUtil
import app.log.Logger
import geom.Vector2
import app.scene.walk.WalkMap
import util.RandomUtil
import movement.IdleScript
import movement.SetWalkMotion
import movement.MoveBehavior
import yo.nativeland.village.ActivityResult
import village.Person
import yo.nativeland.village.ProxyActor
import village.SceneRoot
import village.ScriptSpineActor
import kotlin.math.abs

class GoToTargetScript(private val target: SceneRoot) : ScriptDog("goTarget") {
    /**
     * When true, onEnter does not walk: the actor is placed at the target and a transition is
     * picked at once.
     */
    private var paused = false
    /**
     * Motion name given to every SetWalkMotion this script queues, so setMotion must run before
     * onEnter to matter.
     */
    private var motion = "walk"
    private var useParent = AppConfig.debug
    /**
     * Lazy, so the first read creates it; onStop reads it too, and removeChild runs only when it
     * has a parent.
     */
    private val proxy by lazy { createProxy() }

    private fun createProxy(): ProxyActor {
        return ProxyActor(landscapeView)
    }

    /**
     * The check throws IllegalStateException when the actor's zone is NONE, before any direction
     * is handled.
     */
    private fun goDirection(direction: Int) {
        check(animal.levelObject.id != WalkMap.Zone.NONE)
        val animal = actor as? AnimalBase
        // Any valid direction on an AnimalBase goes to LevelTransitionScript, which accepts 3 (up)
        // and 4 (down); up from BACKYARD and down from ROAD are rejected here first, after the
        // custom keys are set.
        if (animal != null && ItemUtil.isValidDirection(direction)){
            if (direction == 3 && animal.levelObject.id == WalkMap.Zone.BACKYARD) {
                Logger.setCustomKey("animal.name", animal.name)
                Logger.setCustomKey("target", target.toString())
                error("up from backyard")
            }
            if (direction == 4 && animal.levelObject.id == WalkMap.Zone.ROAD) {
                Logger.setCustomKey("animal.name", animal.name)
                error("down from road")
            }
            runScript(LevelTransitionScript(direction))
            return
        }
        // Without an AnimalBase or a valid direction, the actor only turns, and nothing is queued
        // if it already faces direction2.
        if (direction == direction2) {
            return
        }
        enqueueCommand(DirectionAction(direction))
    }

    /**
     * The callback argument is not used: the method goes in the chosen direction, if any, and then
     * finishes this script.
     */
    private fun finishTransition(direction: Int?, callback: Action) {
        if (direction != null) {
            goDirection(direction)
        }
        onScriptFinished()
    }

    /**
     * Keeps the target's exits that match direction2 and picks one at random, or none when no exit
     * matches; with three exits of which two match, one of those two is chosen.
     */
    private fun pickTransition() {
        val outDirections = target.targets
        val matching = ArrayList<SceneRoot.Target>()
        for (n in outDirections) {
            if (n.matches(direction2)) {
                matching.add(n)
            }
        }
        val n = matching.toTypedArray().let { if (it.isEmpty()) null else RandomUtil.pick(it) }
        val v = n?.direction
        if (v != null && v == 3 && animal.levelObject.id == WalkMap.Zone.BACKYARD) {
            Logger.setCustomKey("animal.name", animal.name)
            Logger.setCustomKey("target.level", target.levelId.value)
            Logger.setCustomKey("target", target.toString())
            Logger.setCustomKey("direction", ItemUtil.directionName(direction2))
            // Joins the exits into one string for the report: exits A and B give ", A, B".
            var s = ""
            for (n2 in target.targets) {
                s = "$s, $n2"
            }
            Logger.setCustomKey("outDirections", s)
            error("up from backyard")
        }
        if (v != null && v == 4 && animal.levelObject.id == WalkMap.Zone.ROAD) {
            Logger.setCustomKey("animal.name", animal.name)
            Logger.setCustomKey("target.level", target.levelId.value)
            Logger.setCustomKey("target", target.toString())
            Logger.setCustomKey("direction", ItemUtil.directionName(direction2))
            var s = ""
            for (n2 in target.targets) {
                s = "$s, $n2"
            }
            Logger.setCustomKey("outDirections", s)
            error("down from road")
        }
        // A target that is not a Person has no script of its own, so the move ends here.
        if (target !is Person) {
            if (v != null) {
                goDirection(v)
            }
            onScriptFinished()
            return
        }
        // An unavailable Person finishes only when a direction was picked; with none, this returns
        // without calling onScriptFinished.
        if (!target.isAvailable()) {
            if (v != null) {
                goDirection(v)
                onScriptFinished()
            }
            return
        }

        val levelId = target.levelId
        // A Person bound to a zone must be on the actor's current level, or this throws with both
        // level ids.
        if (levelId != WalkMap.Zone.NONE) {
            val actor: AnimalBase? = actor as? AnimalBase
            if (actor != null && target.levelId != actor.levelObject.id) {
                error("target.levelId=${target.levelId} mismatch to s.level.id=${actor.levelObject.id}, target=${target.javaClass.kotlin}")
            }
        }

        // The target's script takes over this script's flags, and its callback performs the picked
        // transition once it completes.
        val targetScript = target.createScript()
        (targetScript as? ScriptSpineActor)?.flags = flags

        targetScript.setCallback {
            finishTransition(v, it)
        }
        runScript(targetScript)
    }

    fun setMotion(motion: String) {
        this.motion = motion
    }

    fun setPaused(value: Boolean) {
        this.paused = value
    }

    override fun onActivity(id: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onStart() {
        pickTransition()
    }

    override fun onStop() {
        val parent = proxy.parent
        parent?.removeChild(proxy)
    }

    override fun onEnter() {
        if (!actor.isHidden){
            actor.activate()
        }
        if (!actor.isVisible) {
            actor.isVisible = true
        }

        // Bit 0 of flags, or paused, places the actor at the target and skips walking.
        if ((flags and 1u) != 0u || paused) {
            target.placeActor(actor)
            pickTransition()
            return
        }
        // For a non-walk target, a mismatched facing only queues a stand and a turn and returns
        // with no transition picked; a matching facing picks one at once.
        if (!target.isWalkTarget) {
            if (spineActor.direction != target.direction) {
                enqueueCommand(animal.getPoseMotion(CatPose.STAND))
                enqueueCommand(DirectionAction(target.direction))
                return
            }
            pickTransition()
            return
        }
        val levelId = target.levelId
        // Level change: stand, maybe turn, walk off-screen, hide, wait, then reappear on the
        // target level.
        if (levelId != WalkMap.Zone.NONE && levelId != animal.levelId) {
            enqueueCommand(animal.getPoseMotion(CatPose.STAND))
            var outDirection = animal.direction

            // Leave through the opposite edge when it is clearly closer
            if (
                abs(animal.worldX - animal.getOffViewportWorldX(ItemUtil.opposite(outDirection))) + 100f
                <
                abs(animal.worldX - animal.getOffViewportWorldX(outDirection))
            ) {
                // With the forward edge 400 away and the opposite one 250 away, 350 < 400, so it
                // turns; at 320 away, 420 is not less, so it keeps going.
                outDirection = ItemUtil.opposite(outDirection)
                enqueueCommand(DirectionAction(outDirection))
            }
            enqueueCommand(SetWalkMotion(motion))
            enqueueCommand(
                MoveBehavior(
                    Vector2(animal.getOffViewportWorldX(outDirection), animal.worldZ)
                )
            )
            this.addCallbackNow {
                animal.isVisible = false
            }
            val travelTimeMs = animal.getTravelTimeMs(levelId)
            // A travel time of zero adds no delay.
            if (travelTimeMs != 0L) {
                this.addDelay(travelTimeMs)
            }
            addCallbackNow {
                enterTargetLevel(outDirection)
            }
        }

        params.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        // The resolved point gives the walk x first and the lane second.
        val commandPoint = target.resolvePoint(this)
        val lane = commandPoint.second
        val targetX = commandPoint.first
        val targetZ = target.getWorldZ(this)
        enqueueCommand(animal.getPoseMotion(CatPose.STAND))
        enqueueCommand(SetWalkMotion(motion))
        val walkAction = MoveBehavior(Vector2(targetX, targetZ))
        walkAction.setWalkMode(target.walkMode)
        walkAction.setStopMode(target.stopMode)
        walkAction.setTurnMode(target.turnMode)
        walkAction.setLane(lane)
        enqueueCommand(walkAction)
        // IdleScript(0) follows the move in the command queue.
        enqueueCommand(IdleScript(0))
        // With useParent, the proxy goes into the actor's parent one unit in z beyond the walk
        // point, and onStop removes it.
        if (useParent) {
            spineActor.requireParent().addChild(proxy)
            proxy.setWorldPositionXZ(Vector2(targetX, targetZ + 1f))
        }
    }

    // Re-enters the landscape from the edge opposite to the one it left through
    private fun enterTargetLevel(outDirection: Int) {
        // An animal named "cat" throws here whenever its level would really change.
        if (animal.levelId != target.levelId && animal.name == "cat") {
            error("Unexpected cat level change")
        }
        animal.levelId = target.levelId
        // The direction must be set first, because worldX is read from the edge opposite the new
        // direction: outDirection 1 puts worldX at getOffViewportWorldX(1).
        animal.direction = ItemUtil.opposite(outDirection)
        animal.worldX = animal.getOffViewportWorldX(ItemUtil.opposite(animal.direction))
    }
}
