/*
 * Plays a snowball fight between grandpa and grandma. prepare picks grandpa's side and the
 * location, and the role init blocks read both to place the actors at spots from spotFor. The two
 * thinking methods take turns by the parity of the shared turn count. Round 0 brings grandpa to
 * his spot while grandma opens, and later rounds play the pair at frames[stepIndex]. updateState
 * walks through key 0's sequence, then key 1 or 2 by isHurried, and finally sets frames to null,
 * which makes each side queue its exit.
 */
package app.cats

import animal.script.DirectionAction
import app.actor.SpineActor
import app.scene.walk.WalkMap
import util.WeightedRandom as WeightedPicker
import util.ItemUtil
import geom.Vector2
import kotlin.random.Random
import movement.AnimationAction as PlayAnimation
import movement.MoveBehavior
import movement.MoveBehavior as WalkAction
import movement.StopScript as FinishAction
import movement.SyncAction
import script.Action
import script.ScriptWrapper as SceneAction
import village.Person
import village.SceneRootImpl
import village.ScriptSpineActor
import app.grandma.scripts.Actor as Grandma
import app.grandma.scripts.GrandmaScript
import app.grandpa.GrandpaActor as Grandpa
import app.grandpa.GrandpaBaseScene
import village.VillageArena
import yo.nativeland.village.map.VillageLevel

class SnowballActivity(
    private val grandpaActor: Grandpa,
    private val grandmaActor: Grandma
) : VillageBaseScene(grandpaActor, grandmaActor) {

    val activityId: String = "snowball"
    /**
     * Starts at 2; prepare rerolls it to 1 or 2, and grandma faces its opposite.
     */
    private var grandpaDirection: Int = 2
    private var location: WalkMap.Zone = WalkMap.Zone.ROAD
    private var stepIndex: Int = 0
    private var currentKey: Int = 0
    /**
     * Rolled once per instance, true about half the time. It picks the second sequence (1 if
     * hurried, 2 otherwise) and the exit style of both actors.
     */
    private val isHurried: Boolean = Random.nextFloat() < 0.5

    // For each key: the steps as (grandpa animation, grandma animation)
    private val frameMap: Map<Int, Array<Pair<String, String>>> = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2"
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final"
        )
    )
    /**
     * Starts as key 0's sequence, since currentKey is already 0 here. null marks the fight as over
     * and sends both sides to their exits.
     */
    private var frames: Array<Pair<String, String>>? = frameMap[currentKey]

    /**
     * Recomputed on each read, e.g. ROAD with direction 2 gives spot 23.
     */
    private val grandpaSpot: Int
        get() = spotFor(grandpaDirection)

    /**
     * This gives a spot id by location and direction. TREE gives 8 for 2 and 49 otherwise; ROAD
     * gives 23 for 2 and 1 otherwise; any other location gives 0.
     */
    private fun spotFor(direction: Int): Int {
        return when (location) {
            WalkMap.Zone.TREE -> if (direction == 2) 8 else 49
            WalkMap.Zone.ROAD -> if (direction == 2) 23 else 1
            else -> 0
        }
    }

    private fun setKey(key: Int) {
        // An unchanged key keeps the current frames. stepIndex is not touched here, so the caller
        // resets it.
        if (currentKey == key) return
        currentKey = key
        frames = frameMap[key]
    }

    fun getLocation(): VillageLevel {
        return contextBinder.findLevel(location)
    }

    fun prepare() {
        // Roles built before this call see the defaults, direction 2 on ROAD, because their init
        // blocks read these fields.
        grandpaDirection = if (Random.nextBoolean()) 1 else 2
        location = WeightedPicker<WalkMap.Zone>(arrayOf(
            Pair(0.5f, WalkMap.Zone.ROAD),
            Pair(0.4f, WalkMap.Zone.TREE)
        )).pick()
    }

    // Grandpa acts on odd turns, grandma on even ones
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)

        // An even count returns without incrementing, leaving the turn to thinkingB, which makes
        // it odd; e.g. count 0 goes to grandma, 1 to grandpa, 2 to grandma.
        if (turnCount() % 2 == 0) {
            return
        }

        setTurnCount(turnCount() + 1)
        val grandpa = s.spineActor as Grandpa

        // With flag 1, grandpa is placed at the spot's X at once. Otherwise he turns away, walks
        // there keeping that facing, plays the invite and flips his direction in a callback. Both
        // paths end with a MoveBehavior to grandpaSpot.
        if (roundCount() == 0) {
            val loc = arena.navGraph.getPoint(grandpaSpot).position
            // Only X comes from the spot; grandpa keeps his current Z.
            val walk = Vector2(loc.coords()[0], grandpa.worldZ)
            if (s.hasFlag(1)) {
                grandpa.setWorldPositionXZ(walk)
            } else {
                s.enqueueCommand(s.Turn(ItemUtil.opposite(grandpa.direction)))
                s.enqueueCommand(SyncAction())
                val action = WalkAction(walk)
                action.setKeepDirection(true)
                action.setPrecise(true)
                s.enqueueCommand(action)
                s.addPlayAnimation("play_snowballs/invite")
                s.addCallbackNow {
                    // The callback reads direction when it runs, not when it is queued.
                    grandpa.direction = ItemUtil.opposite(grandpa.direction)
                }
            }
            s.enqueueCommand(MoveBehavior(grandpaSpot))
        } else {
            // A local copy lets the null check hold; null means both sequences are done.
            val f = frames
            if (f == null) {
                queueGrandpaExit()
                return
            }

            s.enqueueCommand(SyncAction())
            // Grandpa plays the first of the pair, e.g. in key 0 step 1 he plays defeat while
            // grandma plays miss.
            s.addPlayAnimation(f[stepIndex].first)
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaScript)

        if (turnCount() % 2 != 0) return
        setTurnCount(turnCount() + 1)
        if (roundCount() == 0) {
            // Without flag 1, grandma opens after a sync with throw and tease2; with it she only
            // waits 100.
            if (!s.hasFlag(1)) {
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation("play_snowballs/throw")
                s.addPlayAnimation("play_snowballs/tease2")
            } else {
                s.addDelay(100)
            }
        } else {
            val f = frames
            if (f == null) {
                queueGrandmaExit()
                return
            }
            s.enqueueCommand(SyncAction())
            val snowballStep = f[stepIndex]
            s.addPlayAnimation(snowballStep.second)
        }
    }

    private fun queueGrandmaExit() {
        val grandma = secondScript()
        val actor = grandma.spineActor as Grandma
        // Hurried, she turns at queue time and runs to 800 past her off-viewport X in the new
        // direction, e.g. to 1800 when that X is 1000 and the sign is +1. Otherwise she keeps her
        // facing, runs exactly to the off-viewport X and switches to walk. Both ways she leaves
        // the activity and the script finishes.
        if (isHurried) {
            actor.direction = ItemUtil.opposite(actor.direction)
            val sign = ItemUtil.sign(actor.direction).toFloat()
            val target = Vector2(actor.getOffViewportWorldX(actor.direction) + sign * 800.0f, grandma.spineActor.worldZ)
            grandma.enqueueCommand(PlayAnimation("run"))
            grandma.enqueueCommand(WalkAction(target))
            grandma.addCallbackNow {
                grandma.actor.leaveActivity()
            }
            grandma.enqueueCommand(FinishAction())
        } else {
            val target = Vector2(actor.getOffViewportWorldX(actor.direction), actor.worldZ)
            grandma.enqueueCommand(PlayAnimation("run"))
            grandma.enqueueCommand(WalkAction(target))
            grandma.enqueueCommand(PlayAnimation("walk"))
            grandma.addCallbackNow {
                grandma.actor.leaveActivity()
            }
            grandma.enqueueCommand(FinishAction())
        }
    }

    private fun queueGrandpaExit() {
        val grandpa = firstScript()
        val actor = grandpa.spineActor as Grandpa
        // Hurried, grandpa runs to the absolute X of 200 on his facing side, e.g. -200 for sign
        // -1, then walks and plays nevermind without blending.
        if (isHurried) {
            val sign = ItemUtil.sign(actor.direction)
            val target = Vector2(sign * 200.0f, actor.worldZ)
            grandpa.enqueueCommand(PlayAnimation("run"))
            grandpa.enqueueCommand(WalkAction(target))
            grandpa.enqueueCommand(PlayAnimation("walk"))
            grandpa.addPlayAnimationBlendless("reaction/nevermind")
        } else {
            // Non-hurried, he turns at queue time. The callback nudges him 55 units that way
            // before the run, and he then runs to 800 past his off-viewport X.
            actor.direction = ItemUtil.opposite(actor.direction)
            grandpa.addCallbackNow {
                actor.worldX += ItemUtil.sign(actor.direction) * 55.0f
            }
            grandpa.enqueueCommand(PlayAnimation("run"))
            grandpa.enqueueCommand(WalkAction(Vector2(actor.getOffViewportWorldX(actor.direction) + ItemUtil.sign(actor.direction).toFloat() * 800.0f, grandpa.spineActor.worldZ)))
        }
        // Queued after either branch: a busy second script is cancelled, its actor leaving the
        // activity with it, before this actor leaves and its AI is extracted. After it the
        // non-hurried exit ends the script.
        grandpa.addCallbackNow {
            if (secondScript().actor.isBusy()) {
                secondScript().actor.leaveActivity()
                secondScript().cancel()
            }
            grandpa.actor.leaveActivity()
            grandpa.extractAI()
        }
        if (!isHurried) grandpa.enqueueCommand(FinishAction())
    }

    protected override fun updateState() {
        // Rounds 0 and 1 leave stepIndex alone; from round 2, each call moves one step. Key 0 has
        // five steps, so at stepIndex 5 it switches to key 1 (five steps) or key 2 (four steps)
        // and restarts at 0. The end of that second sequence sets frames to null.
        if (roundCount() > 1) {
            stepIndex++
            if (stepIndex == checkNotNull(frames).size) {
                if (currentKey == 0) {
                    setKey(if (isHurried) 1 else 2)
                    stepIndex = 0
                } else {
                    frames = null
                }
            }
        }
    }

    inner class GrandpaRole : Person() {
        init {
            // Grandpa faces grandpaDirection (1 or 2 after prepare) and starts 350 out on that
            // side. His spot comes from spotFor of that direction, and his Z is the location depth
            // minus the spot's y plus one.
            setDirection(grandpaDirection)
            setSpotId(spotFor(getDirection()))
            setWorldX(ItemUtil.sign(grandpaDirection) * 350.0f)
            setWorldZ(getLocation().worldZ() - arena.navGraph.getPoint(spotId).position.y + 1)
            setExclusive(true)
        }

        /**
         * The task reaches grandma and activityId through this activity as owner.
         */
        protected override fun createTask(): Action = GrandpaSnowballAction(this@SnowballActivity)

        private inner class GrandpaSnowballAction(owner: SnowballActivity) : GrandpaBaseScene("grandpa-snowball") {
            val activity = owner

            override fun shouldSkipAnimation(scheduleAnimName: String): Boolean {
                // play_snowballs animations are never skipped; anything else is left to the base
                // scene.
                return if (!scheduleAnimName.contains("play_snowballs")) {
                    super.shouldSkipAnimation(scheduleAnimName)
                } else false
            }

            override fun onUpdate() {
                // While both are in the activity, grandpa scratches his head as long as grandma is
                // still going to it, and otherwise starts the activity in a callback. If either is
                // outside it, he plays a new auto-started SceneRootImpl and finishes.
                if (villager().isActivity(activity.activityId) && activity.grandmaActor.isActivity(activity.activityId)) {
                    if (activity.grandmaActor.goingActivity == activity.activityId) {
                        addPlayAnimationBlendless("mini_scene/scratch_head")
                    } else {
                        addCallbackNow {
                            startActivity(activity)
                        }
                    }
                    return
                }

                val sceneRoot = SceneRootImpl()
                sceneRoot.setAutoStart(true)
                val xL = SceneAction(sceneRoot)
                playScene(xL)
                enqueueCommand(FinishAction())
            }

            override fun onStart() {
                villager().enterActivity()
            }
        }
    }

    inner class GrandmaRole : Person() {
        init {
            // Grandma faces opposite to grandpa's direction, starts at X 0, and gets her spot and
            // depth the same way he does.
            setDirection(ItemUtil.opposite(grandpaDirection))
            setSpotId(spotFor(getDirection()))
            setWorldX(0.0f)
            setWorldZ(getLocation().worldZ() - arena.navGraph.getPoint(spotId).position.y + 1)
            setExclusive(true)
        }

        protected override fun createTask(): Action = GrandmaSnowballAnimation(this@SnowballActivity)

        private inner class GrandmaSnowballAnimation(owner: SnowballActivity) : GrandmaScript("grandma-snowball") {
            val activity = owner

            override fun isBlockedAnim(baseAnim: String): Boolean {
                // play_snowballs and idle animations are never blocked; others defer to the base
                // script.
                return if (baseAnim.contains("play_snowballs") || baseAnim.contains("idle")) {
                    false
                } else {
                    super.isBlockedAnim(baseAnim)
                }
            }

            // Looked up from landscapeContext on every access.
            val grandpa: Grandpa
                get() = landscapeContext.grandpa()

            protected override fun execute() {
                // Mirrors grandpa's onUpdate, but while grandpa is still going she only plays
                // idle/0 and never starts the activity herself.
                if (villager().isActivity(activity.activityId) && grandpa.isActivity(activity.activityId)) {
                    if (grandpa.goingActivity == activity.activityId) {
                        addPlayAnimationBlendless("idle/0")
                    }
                    return
                }

                val sceneRoot = SceneRootImpl()
                sceneRoot.setAutoStart(true)
                val xL = SceneAction(sceneRoot)
                playScene(xL)
                enqueueCommand(FinishAction())
            }

            override fun onStart() {
                villager().enterActivity()
            }
        }
    }
}

/**
 * Private helpers that only rename calls, e.g. pick forwards to next and startActivity to
 * setScene.
 */
private fun <T> WeightedPicker<T>.pick(): T = next()

private fun ScriptSpineActor.Turn(direction: Int) = DirectionAction(direction)

private fun ScriptSpineActor.villager(): SpineActor = actor

private fun ScriptSpineActor.startActivity(scene: ScriptPairSync) = setScene(scene)

private fun ScriptSpineActor.playScene(script: Action) = runScript(script)

private fun SceneRootImpl.setAutoStart(enabled: Boolean) = setEnabled(enabled)

private fun SpineActor.leaveActivity() = finishActivity()

/**
 * True only when a script exists and is running; a null script counts as not busy.
 */
private fun SpineActor.isBusy(): Boolean = script?.isRunning == true

private fun VillageArena.grandpa(): Grandpa = grandpa
