/*
 * Base for village animal actors on SpineActor that tracks which walk-map level they occupy and
 * tunes Spine walk and run playback. Setting levelId copies worldZ from the arena's ContextBinder
 * level, refreshes the color transform and fires levelEvent, and resetActor clears it to NONE.
 * Walk and run clips get transition clips whose speed eases between walk and run speed.
 */
package animal.script

import app.actor.SpineActor
import app.actor.SpineActor.InertiaMode
import app.landscape.LandscapeView
import app.scene.walk.ContextBinder
import app.scene.walk.WalkMap
import collections.SetUtil
import kotlin.math.abs
import movement.ScriptAction
import rs.core.event.Signal
import rs.lib.mp.spine.SpineObject
import util.RandomUtil
import village.ScriptSpineActor
import village.VillageArena
import village.VillageLandscape
import yo.nativeland.village.map.VillageLevel

abstract class AnimalBase : SpineActor {
    /**
     * Equal values are ignored; switching to NONE keeps the old worldZ and color but still
     * dispatches levelEvent.
     */
    var levelId: WalkMap.Zone = WalkMap.Zone.NONE
        set(value) {
            if (field == value) return
            field = value
            if (value != WalkMap.Zone.NONE) {
                worldZ = levelMap.findLevel(levelId).worldZ()
                updateColorTransform()
            }
            levelEvent.dispatch(levelId)
        }

    var animationScript: ScriptSpineActor? = null
    private val levelEvent = Signal()

    constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.context.spineManager))
    constructor(view: LandscapeView, spineObject: SpineObject) : super(view, spineObject)

    var pose: CatPose = CatPose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    var moving = false
    /**
     * Throws by default, so getPoseMotion only works in subclasses that override this.
     */
    protected open fun createPoseMotion(pose: CatPose): ScriptAction {
        throw IllegalStateException("Poses aren't supported by this animal")
    }

    fun getPoseMotion(pose: CatPose): ScriptAction {
        return createPoseMotion(pose)
    }

    /**
     * Returns 0 with no level, a time scaled by the worldZ gap across levels, otherwise a random
     * whole number of seconds.
     */
    fun getTravelTimeMs(targetLevelId: WalkMap.Zone): Long {
        if (levelId == WalkMap.Zone.NONE) return 0L

        if (levelId != targetLevelId) {
            val distance = abs(levelMap.findLevel(targetLevelId).worldZ() - levelMap.findLevel(levelId).worldZ())
            // Dividing by 0.1 multiplies the gap by ten: worldZ 3 and 1 give 20 ms.
            return (distance / 0.1f).toLong()
        }

        return RandomUtil.nextLong(1L, 5L) * 1000L
    }

    init {
        turnRate = 1f
        stopRate = 1f
        idleSpeed = 1f
        slowSpeed = 1f
    }

    /**
     * These getters need the landscape to be a VillageLandscape, or the cast throws.
     */
    val villageLandscape: VillageArena get() = (landscape as VillageLandscape).arena
    val levelMap: ContextBinder get() = villageLandscape.contextBinder
    val levelObject: VillageLevel get() = levelMap.findLevel(levelId)

    /**
     * Only walk-to-run and run-to-walk switches between the default or 0 clips get a transition
     * clip.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val prefix = "run"
        val runWalk = prefix + "/" + "run_walk"
        val walkRun = prefix + "/" + "walk_run"
        when (cur) {
            "walk/0", "walk/default" -> return if (next == "run/default" || next == "run/0") arrayOf(walkRun) else super.getTransitionAnimations(cur, next)
            "run/0", "run/default" -> return if (next == "walk/0" || next == "walk/default") arrayOf(runWalk) else super.getTransitionAnimations(cur, next)
            else -> return super.getTransitionAnimations(cur, next)
        }
    }

    override fun getAnimationSpeed(name: String, t: Float): Float {
        var result = speedOrDefault * walkSpeed
        // smoothstep easing between walk and run speed
        if (name == "run/walk_run") {
            // With walk speed 1, runSpeed 3 and t 0.5 the smoothstep factor is 0.5, so the result
            // is 2; t 0 and 1 give exactly walk and run speed.
            result += (runSpeed - result) * (t * t * (3f - t * 2f))
        }
        else if (name == "run/run_walk") {
            // Mirrors the curve, from run speed down to walk speed.
            result = runSpeed + (result - runSpeed) * (t * t * (3f - t * 2f))
        }
        else {
            result =  super.getAnimationSpeed(name, t)
        }
        return result
    }

    override fun getWalkAnimations(): Set<String> {
        // Listed so the transition clips count as walking animations.
        val set = SetUtil.of(arrayOf("run/walk_run", "run/run_walk"))
        return SetUtil.union(super.getWalkAnimations(), set)
    }

    /**
     * Track 0 picks index 1 in the first half of the base default or 0 clip, 2 in the second half,
     * 0 otherwise; trackTime 0.3 of duration 1 gives 1.
     */
    override fun resetDirection() {
        val track = trackEntries[0] ?: return
        val w = track.trackTime
        val t = (w / track.trackDuration).coerceIn(0f, 1f)
        val animationName = trackNames[0]
        val index = if (animationName == baseAnimationName + "/default" || animationName == baseAnimationName + "/0") {
            if (t < 0.5f) 1 else 2
        }
        else {
            0
        }
        setDirectionIndex(index)
    }

    override fun resetActor() {
        super.resetActor()
        pose = CatPose.STAND
        // Dispatches levelEvent if the animal was on a level.
        levelId = WalkMap.Zone.NONE
    }

    /** The animal has been added to the stage (the hook under the name the horse overrides). */
    protected open fun doStageAdded() {}

    /** The animal has been removed from the stage. */
    protected open fun doStageRemoved() {}

    override fun doAdded() {
        // Base handling runs first, then the subclass hook.
        super.doAdded()
        doStageAdded()
    }

    override fun doRemoved() {
        super.doRemoved()
        doStageRemoved()
    }

    companion object
}
