/*
 * Runs grandpa's mushroom-hunting scene: doStart installs a mushroom skeleton and home animations,
 * then either walks him in from viewport side 1 or queues an idle, wait, delay and loop sequence.
 * Each doThinking call picks an angle and turns it into a walk delta. findBestImpact tests that
 * delta against the viewport side lines (View) and the area walls (Border). A soft impact only
 * shortens the step; the step is walked, then think() queues a pause, look, pluck, kick or throw
 * animation. A hard impact runs its own applyImpact instead. doFinish clears what doStart set.
 */
package app.grandpa

import angle.AngleUtil
import anim.AnimationNames
import app.actor.SkeletonInfo
import character.BaseActor
import movement.DelayAction
import movement.LoopAction
import movement.WaitAction
import character.HomeAnimations
import collision.Intersections
import config.AppConfig
import math.MathUtil
import util.ItemUtil
import geom.Line
import geom.Vector2
import movement.IdleScript
import movement.MoveBehavior as WalkAction
import util.RandomUtil
import util.WeightedRandom
import app.log.Logger
import rs.core.p
import rs.core.severe
import app.actor.SpineActor
import app.landscape.LandscapeView
import village.ScriptSpineActor
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaMushrooms: GrandpaBaseScene("grandpa_mushrooms") {
    /**
     * Compared with elapsed, which is elapsedSeconds times 1000, so this is milliseconds: 180000
     * is three minutes of scene time.
     */
    private val maxIdleTime = 180000L

    /**
     * Only used by leftX and rightX, which subtract 50 from these: leftX is 310 and rightX is 200.
     */
    private val areaWidth = 360f
    private val areaHeight = 250f

    /**
     * Result of testing a planned step: fraction is where along the step the crossing lies, and
     * delta is the step to walk instead; like doThinking's deltas, it is subtracted from grandpa's
     * position.
     */
    private abstract class Impact(private val fraction: Float, val delta: Vector2) {
        /**
         * When true, the impact is handled at once instead of walking on.
         */
        var isHard = false

        /**
         * A fraction of zero or below means the crossing is at or behind grandpa's start, so the
         * impact counts as not hit, which matters in findBestImpact.
         */
        val isHit: Boolean
            get() = fraction > 0

        abstract fun applyImpact()

        fun execute() {
            applyImpact()
        }

        override fun toString(): String {
            return "delta=$delta"
        }
    }

    /**
     * Impact with a viewport side line; side is a direction value (1 or 2) as used with
     * ItemUtil.sign and ItemUtil.opposite.
     */
    private inner class View(private val side: Int, fraction: Float, delta: Vector2) : Impact(fraction, delta) {
        override fun applyImpact() {
            addStepTowards(grandpa.worldPositionXZ - delta)
            addDelay(500)
            // The final part of the reaction re-places grandpa beyond the viewport after the
            // shortened step and a 500 ms delay are queued.
            addCallbackNow {
                spawnOffViewport()
            }
        }

        override fun toString(): String {
            return "View, ${super.toString()}, side=${ItemUtil.directionName(side)}"
        }

        /**
         * Off-viewport x for the side, clamped to be no nearer the centre than ±300. Where
         * sign(side) is +1, an x of 250 gives +1*(250-300) = -50 < 0, so 300 is used; an x of 420
         * stays 420.
         */
        private val spawnX: Float
            get() {
                var result = grandpa.getOffViewportWorldX(side)
                var factor = 300f
                val viewportSideWorldX = ItemUtil.sign(side) * factor
                if ( ItemUtil.sign(side) * (result - viewportSideWorldX) < 0) result = viewportSideWorldX
                return  result

            }

        private fun spawnOffViewport() {
            p("Off Viewport spawn, impact.side=${ItemUtil.directionName(side)},  pos=${grandpa.worldPositionXZ}")
            // Facing direction 1 after more than maxIdleTime, grandpa is put at the top zone's z
            // and the scene's ending actions are queued instead of a new walk.
            if (grandpa.direction == 1 && elapsed > maxIdleTime) {
                grandpa.worldZ = landscapeContext.zones().top().z()
                grandpa.worldX = spawnX
                checkGoneTooFar()
                initActions()
                return
            }
            // Turning to the opposite side makes him face back into the viewport, and base angle 0
            // or 180 is set to match that facing.
            grandpa.direction = ItemUtil.opposite(side)
            grandpa.worldX = spawnX
            p("new offViewportWorldX=${grandpa.worldX}, direction=${grandpa.direction}, viewportSideWorldX.left=${grandpa.getViewportSideWorldX(1)}")
            checkGoneTooFar()
            grandpa.changeBaseAngle(if (grandpa.direction == 2) 0 else 180)
            // Walks 200 units inward from the spawn x, along the new direction's sign, at the same
            // z.
            enqueueCommand(WalkAction(Vector2(grandpa.worldX + ItemUtil.sign(grandpa.direction) * 200f, grandpa.worldZ)))
        }

    }

    /**
     * Impact with one of the area walls; applyImpact picks a weighted random escape angle instead
     * of the blocked step.
     */
    private inner class Border(fraction: Float, delta: Vector2) : Impact(fraction, delta) {
        override fun applyImpact() {
            // weight to angle offset from the current angle
            val bestAngles = arrayOf(
                4f to -45,
                4f to 45,
                3f to -90,
                3f to 90,
                2f to -135,
                2f to 135,
                1f to 180)
            val currentAngle = baseActor.currentAngle
            val returnSpotIsGood = baseActor.returnInfo().spot().isGood()
            val matchingItems = ArrayList<Pair<Float, Int>>()
            var i = 0
            while (i < bestAngles.size) {
                val item = bestAngles[i]
                // Offsets are added to the current angle and wrapped: current 45 with offset -90
                // gives (-90+45+360)%360 = 315.
                val angle = (item.second + currentAngle + 360) % 360
                // Angles AngleUtil marks as blocked are tried only while the return spot is good;
                // a candidate then survives only if a 50-unit step that way reaches no wall.
                if (!AngleUtil.isBlocked(angle) || returnSpotIsGood) {
                    val delta = baseActor.vectorAtAngle(angle, 50f)
                    if (findWallImpact(delta) == null) matchingItems.add(item.first to angle)
                }
                i++
            }
            if (matchingItems.isEmpty()) throw IllegalStateException("Border hard impact. No way out found.")
            // Among the survivors, weights 4, 3, 2 and 1 make small turns likelier: with all seven
            // left, ±45 each get 4/19.
            var bestItem: Pair<Float, Int> = WeightedRandom(matchingItems.map { it.first to it }.toTypedArray()).next()
            // When the pick is a straight angle on the other side from the current angle, a
            // surviving 0 or 180 candidate replaces it; check asserts it lies on the same side as
            // the pick.
            if (!returnSpotIsGood) {
                val bestAngle = bestItem.second
                if (AngleUtil.isStraight(bestAngle) && AngleUtil.sideOf(currentAngle) != AngleUtil.sideOf(bestAngle)) {
                    val otherItem = matchingItems.firstOrNull { it.second % 180 == 0 }
                    if (otherItem != null) {
                        check(AngleUtil.sideOf(otherItem.second) == AngleUtil.sideOf(bestAngle))
                        bestItem = otherItem
                    }
                }
            }

            val bestAngle = bestItem.second
            val delta = baseActor.vectorAtAngle(bestAngle, 50f)
            p("after hard impact, delta=$delta, bestAngle=$bestAngle")
            addStepTowards(grandpa.worldPositionXZ - delta)
        }

        override fun toString(): String {
            return "Border, ${super.toString()}"
        }
    }

    /**
     * Mushroom names shared by all scenes; think picks among them for the "mushroom" attachment.
     */
    companion object {
        private val mushroomNames = AnimationNames.numbered("mushroom_", 7, 0)
        /**
         * Drops the first name, so the default mushroom comes up only through think's own 5%
         * branch.
         */
        private val secondaryMushrooms = mushroomNames.copyOfRange(1, mushroomNames.size)
        private val defaultMushroom = "mushroom_0"
        /**
         * These mushrooms get pluck or throw_away in think instead of the fun, surprise or kick
         * choices.
         */
        private val specialMushrooms = arrayOf(
            "mushroom_1",
            "mushroom_2",
            "mushroom_4",
            "mushroom_6")
    }

    override fun isEnabled(): Boolean {
        // Enabled only while grandpa has no other scene and the locale is summer or autumn.
        return  grandpa.scene == null && (locale == "summer" || locale == "autumn")
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // && binds tighter than ||, so walk animations without "home_" are skipped, and so is
        // every idle animation.
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_") || baseAnim.startsWith("mushrooms/idle")
    }

    override fun doStart() {
        p("GrandpaMushrooms.doStart()")
        grandpa.setSkeletonInfo(
            SkeletonInfo().apply {
                this.setName("mushrooms")
                this.setColumnCount(7)
                this.setRowCount(5)
                this.setScale(0.7f)
                this.setRotationAnimation("mushrooms/rotation/180")
                // with returns its last expression, the Options object itself, so that object is
                // what setOptions receives.
                this.setOptions(with(SkeletonInfo.Options()) {
                    this.setMirrored(false)
                    this.setEnabled(true)
                    this
                })
            }
        )
        grandpa.setHomeAnimations(
            HomeAnimations(Pair("mushrooms/home_out", "open_home_out"),
                Pair("mushrooms/home_in", "open_home_in")).apply {
                this.setSpeed(2.5f)
            }
        )
        grandpa.setAnimationMode("walk")
        // enterFrom then overwrites this with the side opposite to 1.
        grandpa.direction = 2
        // When entry is not possible, the queued idle, wait, 1000 ms delay and loop let the scene
        // try again.
        if (canEnterFrom(1)) {
            enterFrom(1)
            // Entry target is x 0, 200 below the top zone's z.
            setEnterPoint(Vector2(0f, landscapeContext.zones().top().z() - 200))
        } else {
            this.enqueueCommand(IdleScript())
            this.enqueueCommand(WaitAction())
            this.enqueueCommand(DelayAction(getDelayTime()))
            this.enqueueCommand(LoopAction())
        }
    }

    override fun doFinish() {
        p("GrandpaMushrooms.doFinish()")
        grandpa.setSkeletonInfo(null)
        grandpa.setHomeAnimations(null)
    }

    override fun doThinking() {
        checkGoneTooFar()
        val nextAngle = computeNextAngle()
        p("currentAngle=${baseActor.currentAngle}, nextAngle=${nextAngle}")
        // Diagonal angles give long steps of 100 to 400 units; straight ones give 50 to 75.
        var delta = baseActor.vectorAtAngle(nextAngle, if (AngleUtil.isDiagonal(nextAngle)) (100f + Random.nextFloat() * 300f) else (50f + Random.nextFloat() * 25f))
        val pos = baseActor.worldPositionXZ
        // Read only for the log line.
        var currentAngle: String? = null
        (this.actor as? BaseActor)?.let { actor ->
            currentAngle = actor.angleName()
        }
        p("doThinking(), delta=${delta}, pos=${pos}, currentAngle=${currentAngle}, nextAngle=${nextAngle}")

        val impact = findBestImpact(delta)
        if (impact != null) {
            val hard = impact.isHard
            p("impact=${impact}, isHard=$hard")
            delta = impact.delta
            // A hit with a delta longer than 500 is only logged as severe; the step still goes
            // ahead.
            if (impact.isHit && length(delta) > 500) severe("impact delta length is too long")
            // Hard impacts queue their own follow-up and return before the step and think callback
            // below are added.
            if (impact.isHard) {
                impact.execute()
                return
            }
        }
        addStepTowards(grandpa.worldPositionXZ - delta)
        this.addCallbackNow {
            this.think()
        }
    }

    private fun addStepTowards(dst: Vector2) {
        p("addStepGo(), dst=$dst")
        val wa = WalkAction(dst)
        // Each step is looped and avoids walls; every walk queued through here, including the
        // Border and View reactions, uses these settings.
        wa.setLoop(true);
        wa.setAvoidWalls(true)
        this.enqueueCommand(wa)
    }

    override fun getSpeedFactor(): Float {
        return 2f
    }

    override fun getAnimationNameForAngle(worldSquashFactor: Float, isWalkingLeft: Boolean): String? {
        return if (this.actor.getAnimationMode() == "walk") {
            // The factor is negated when walking right: 30 walking right gives (-30+360)%360 =
            // 330, which is snapped to a multiple of 45 for the animation key.
            val angle = (worldSquashFactor * ( if (isWalkingLeft) 1f else -1f ) + 360f) % 360f
            "mushrooms/walk/${AngleUtil.toDirection(AngleUtil.snap(angle)).key()}"

        } else { super.getAnimationNameForAngle(worldSquashFactor, isWalkingLeft)
    } }

    /**
     * Ends the wander: a priority-1 walk to the origin, idle, the wander script, then
     * onScriptFinished.
     */
    private fun initActions() {
        val walkAction = WalkAction(2, Vector2(0f, 0f))
        walkAction.setPriority(1)
        enqueueCommand(walkAction)
        enqueueCommand(IdleScript())
        enqueueCommand(createMoveOffScreenAction())
        onScriptFinished()
    }

    private fun think() {
        val r = Random
        // 20% of calls first queue a pause or look, and 80% of those stop there; 0.2*0.8 = 16% end
        // early, so 84% of calls reach a mushroom animation.
        if (r.nextFloat() < 0.2f) {
            // 70% of those get a 1–2 s delay; the other 30% play look_for.
            if (r.nextFloat() < 0.7f) addDelay((RandomUtil.range(1f, 2f) * 1000).toLong()) else {
                clearAnimations()
                addPlayAnimationBlendless("mushrooms/look_for")
            }
            if (r.nextFloat() < 0.8f) return
        }
        val anim : String
        // 80% attach a mushroom and play a pluck-type animation; otherwise kick or it_seemed, at
        // equal weights.
        if (r.nextFloat() < 0.8f) {
            // 5% the default mushroom, else a uniform pick from the secondary names.
            var mushroom = if (r.nextFloat() < 0.05f) defaultMushroom else secondaryMushrooms[r.nextInt(secondaryMushrooms.size)]
            grandpa.spine.setAttachment("mushroom", mushroom)
            if (!specialMushrooms.contains(mushroom)) {
                // The default mushroom plays pluck_fun 80% of the time. Otherwise 40% give
                // pluck_surprise and the rest pick pluck or kick at weights 0.2 to 0.1, so pluck
                // wins 2 in 3.
                anim = if (mushroom == defaultMushroom && r.nextFloat() < 0.8f) {
                    "mushrooms/pluck_fun"
                } else if (r.nextFloat() < 0.4f) {
                    "mushrooms/pluck_surprise"
                } else {
                    WeightedRandom(arrayOf(
                        0.2f to "mushrooms/pluck",
                        0.1f to "mushrooms/kick"
                    )).next()
                }
            } else {
                // Weights 0.4 to 0.1 give pluck 80% and throw_away 20%.
                anim = WeightedRandom(arrayOf(
                    0.4f to "mushrooms/pluck",
                    0.1f to "mushrooms/throw_away"
                )).next()
            }

        } else {
            anim = WeightedRandom(arrayOf(
                0.1f to "mushrooms/kick",
                0.1f to "mushrooms/it_seemed"
            )).next()

        }
        // Tracks are cleared before the chosen animation.
        clearAnimations()
        addPlayAnimationBlendless(anim)

    }

    private val bottomY: Float
        get() = landscapeContext.zones().bottom().z() + 40

    private val rightX: Float
        get() {
            return areaHeight - 50
        }

    /**
     * Built once on first use; topY and bottomY are read from the zones at that moment, so later
     * zone changes do not move this line.
     */
    private val spawnArea by lazy { createSpawnArea() }

    private val topY: Float
        get() {
            return landscapeContext.zones().top().z()
        }

    private val leftX: Float
        get() = areaWidth - 50

    /** Grandpa may come in from a side unless the actors are paused (as the wander waits then). */
    private fun canEnterFrom(side: Int): Boolean = !grandpa.isPaused()

    /** Puts grandpa just beyond viewport side [side], facing in. */
    private fun enterFrom(side: Int) {
        grandpa.worldX = grandpa.getOffViewportWorldX(side)
        grandpa.direction = ItemUtil.opposite(side)
        grandpa.isVisible = true
    }

    /** Grandpa walks in to [point]. */
    private fun setEnterPoint(point: Vector2) {
        enqueueCommand(WalkAction(point))
    }

    /** How long to wait before trying to come in again. */
    private fun getDelayTime(): Long = 1000L

    private fun createSpawnArea(): Line {
        // With the fixed leftX and rightX, this runs from (310, topY) to (200, bottomY) and is the
        // first wall in findWallImpact.
        return Line(Vector2(leftX, topY), Vector2(rightX, bottomY));
    }

    private fun findSideImpact(delta: Vector2): Impact? {
        // Positive x in delta selects side 1, anything else side 2.
        val side = if (delta.values[0] > 0) 1 else 2
        // The off-viewport line for the side, shifted 300 against the side's sign.
        var sideLine = getOffViewportLine(side, 300f)
        var bumpLine = Line(grandpa.worldPositionXZ, grandpa.worldPositionXZ - delta)
        var bumpLineEnd = bumpLine.end()
        // A step whose end does not meet the side line is no side impact.
        if (!Intersections.intersects(sideLine, bumpLineEnd)) return null
        var bumpLineFraction = bumpLine.intersectionFraction(sideLine)
        if (bumpLineFraction == null || bumpLineFraction > 1) return null
        // Within (0, 1] the step is cut at the crossing: fraction 0.5 of (80, 0) gives a soft View
        // with delta (40, 0).
        if (bumpLineFraction > 0 && bumpLineFraction <= 1) {
            return View(side, bumpLineFraction, delta.scaled(bumpLineFraction))
        }
        // At or behind the start, a 100-unit horizontal step along the facing direction is cut at
        // the unshifted side line and made hard; checkNotNull throws if that step does not cross
        // it.
        val otherDelta = Vector2(ItemUtil.sign(grandpa.direction) * 100f, 0f)
        bumpLine = Line(grandpa.worldPositionXZ, grandpa.worldPositionXZ - otherDelta)
        sideLine = getOffViewportLine(side, 0f)
        bumpLineFraction = checkNotNull(bumpLine.intersectionFraction(sideLine))
        val result = View(side, bumpLineFraction, otherDelta.scaled(bumpLineFraction))
        result.isHard = true
        return result

    }

    private fun findWallImpact(delta: Vector2): Impact? {
        // The step is extended 50 units so walls just beyond its end still count.
        val line = Line(grandpa.worldPositionXZ, grandpa.worldPositionXZ - delta).copy()
        line.extend(50f)
        val l1 = spawnArea
        // Top and bottom walls span x 0 to 100 at topY and at bottomY.
        val l2 = Line(Vector2(0f, topY), Vector2(100f, topY))
        val l3 = Line(Vector2(100f, bottomY), Vector2(0f, bottomY))
        val walls = arrayOf(l1, l2, l3)
        var bestFraction = 0f
        var bestNearPoint: Vector2? = null
        for (wall in walls) {
            var walk  = line.end()
            if (Intersections.intersects(wall, walk)) {
                var fraction = line.intersectionFraction(wall)
                if (fraction == null || fraction > 1) continue
                // A crossing at or behind the start returns a hard Border at once, without
                // checking the other walls.
                if (fraction <= 0f) {
                    val result = Border(fraction, delta.scaled(fraction))
                    result.isHard = true
                    return result
                }
                val point = line.copy()
                point.scaleTo(fraction)
                // The stopping point is pulled back 50 units from the wall. Among the walls, the
                // one whose stopping point is nearest grandpa is kept.
                point.extend(-50f)
                if (bestNearPoint != null) {
                    if (!(length(point.endPoint()) < length(bestNearPoint))) continue
                }

                bestFraction = fraction
                bestNearPoint = point.endPoint()
            }
        }

        return if (bestNearPoint != null) {
            // The kept stopping point is what is passed on as the impact's delta.
            val result = Border(bestFraction, bestNearPoint)
            // Hard when the stopping point is within 50 of grandpa.
            result.isHard = length(bestNearPoint) < 50
            result
        } else null
    }


    /**
     * With both kinds present, the side impact wins only when the wall impact is a hit and the
     * side one is not, or has the shorter delta: wall 120 against side 80 picks the side.
     */
    private fun findBestImpact(delta: Vector2): Impact? {
        val sideImpact = findSideImpact(delta)
        val edgeImpact = findWallImpact(delta)
        if (sideImpact == null && edgeImpact == null) return null
        if (sideImpact == null) return edgeImpact
        if (edgeImpact != null) {
            if (edgeImpact.isHit) {
                if (!sideImpact.isHit
                    || length(sideImpact.delta) < length(edgeImpact.delta)
                ) {
                    return sideImpact
                }
            }
            return edgeImpact
        }
        return sideImpact
    }

    private fun checkGoneTooFar(pos: Vector2? = null) {
        var vec = pos ?: grandpa.worldPositionXZ
        // Nothing happens unless x exceeds 500 or z lies beyond the far zone's z; x 520 goes on.
        if (!(vec.values[0] > 500) && !(vec.values[1] > landscapeContext.zones().far().z())) return
        val sentryMode = AppConfig.stopOnError
        // With stopOnError the landscape is paused and nothing else happens. Otherwise x and z are
        // attached to the log and the exception is thrown when throwOnError is set. Failing both,
        // grandpa is reset to x 0 at the initial zone's z and the exception is reported.
        if (sentryMode) {
            val nest = landscape
            nest.setPlay(false)
            return
        }

        val info = Logger
        info.setExtra("x", vec.values[0])
        info.setExtra("z", vec.values[1])
        val exception = IllegalStateException("Grandpa gone way too far")
        if (AppConfig.throwOnError) throw exception
        grandpa.setWorldX(0f)
        grandpa.setWorldZ(landscapeContext.zones().initial().z())
        info.report(exception)
    }

    /**
     * A line from the near z to 500 beyond it. Its far end is found by projecting the near point
     * to the screen and back at the far z.
     */
    private fun getOffViewportLine(sign: Int, yShift: Float): Line {
        val projector = landscape2.getProjector()
        var dz = 500.0f
        var y0 = projector.nearZ()
        var y1 = y0 + dz
        var x1 = ItemUtil.sign(sign) * 300.0f
        var z1 = projector.toWorldX(projector.toScreenX( x1, y0), y1)
        // The actor's off-viewport x at both depths, shifted by yShift against the side's sign,
        // replaces the fixed line when that is no nearer the centre.
        val x2 = (actor.getOffViewportWorldX(sign, y0)
                - ItemUtil.sign(sign) * yShift)
        val x3 = (actor.getOffViewportWorldX(sign, y1)
                - ItemUtil.sign(sign) * yShift)

        // keep the line no closer to the center than the fixed one at 300
        if (!(ItemUtil.sign(sign) * (x2 - x1) < 0)) {
            x1 = x2
            z1 = x3
        }
        val result = Line(Vector2(x1, y0), Vector2(z1, y1))
        // Side 2 gets the same line with its direction reversed.
        if (sign == 2) result.reverse()
        return result
    }

    private fun computeNextAngle(): Int {
        val currentAngle = baseActor.currentAngle
        var stepOut = false
        // Facing direction 2 with positive x, a 100-unit probe to the right is tested against
        // spawnArea. f*100 is mapped by MathUtil.interpolate from 0..250 onto 1..0.01 and used as
        // the chance to turn round.
        if (grandpa.direction == 2 && baseActor.worldX > 0) {
            val intersectLine = Line(Vector2(baseActor.worldX, baseActor.worldZ), Vector2(baseActor.worldX + 100f, baseActor.worldZ))
            val f = intersectLine.intersectionFraction(spawnArea)
            if (f != null) {
                val d = MathUtil.interpolate(f * 100f, 0f, 250f, 1f, 0.01f)
                if (Random.nextFloat() < d) stepOut = true
            }
        }

        val random = Random
        // Drawn even when stepOut is set, but stepOut returns first with the reversed angle.
        val keepAngle = random.nextFloat() < 0.5f
        if (stepOut) return (currentAngle + 180) % 360
        if (keepAngle) {
            // Straight angles are kept half the time; diagonal ones turn 45 either way.
            if (AngleUtil.isStraight(currentAngle)) return currentAngle
            check(AngleUtil.isDiagonal(currentAngle))
            return currentAngle + (if (random.nextBoolean()) 45 else -45)
        }
        return AngleUtil.nextAngle(currentAngle)
    }

    private fun length(v: Vector2): Float {
        // Euclidean length of the x and z parts: (30, 40) gives 50.
        return sqrt(v.values[0] * v.values[0] + v.values[1] * v.values[1])
    }

}

// The spellings this file uses for members of other classes.
private fun ScriptSpineActor.createMoveOffScreenAction() = createWanderScript()
/**
 * Clearing the queue's tracks drops pending animations before a new one is added.
 */
private fun ScriptSpineActor.clearAnimations() = queue.clearTracks()
/**
 * Milliseconds: 2.5 elapsed seconds give 2500, the unit maxIdleTime uses.
 */
private val ScriptSpineActor.elapsed: Float get() = elapsedSeconds * 1000
private fun SpineActor.getAnimationMode() = (this as BaseActor).getAnimationMode()
private fun LandscapeView.getProjector() = projection
private fun Logger.setExtra(key: String, value: Any?) = setCustomKey(key, value)
/**
 * Index 0 is x and index 1 is z throughout the scene.
 */
private val Vector2.values: FloatArray get() = toArray()
private fun Vector2.scaled(factor: Float) = this * factor
/** The angle (a multiple of 45) as it is written in animation names. */
private fun Int.key() = toString()
