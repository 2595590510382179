/*
 * Moves a scripted actor from where it stands toward a target point. It picks and queues walk,
 * turn and flip animations on spine track 0, plus a hand track 1 for a GrandpaActor, and pushes
 * velocity each frame until the actor arrives. begin fixes the heading and calls startTurn, which
 * sets basePos and then refuses the move, plays a turn sequence, runs a flip or starts walking at
 * once; completion callbacks later hand control to playMoveAnimation or playAnimation. update
 * projects the actor onto the base-to-target line to detect arrival; moves set to finish on a
 * cycle switch into looped mode and stop on a half or full animation cycle. update reads
 * orthogonal, which only begin assigns, so begin must run first.
 */
package movement

import config.AppConfig
import util.ItemUtil
import geom.Vector2
import app.log.Logger
import app.actor.AnimationData
import app.actor.SpineActor
import app.grandpa.GrandpaActor
import character.BaseActor
import script.DelayActions
import angle.AngleUtil
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.ScriptUtils
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * A ScriptAction that dereferences script with !! throughout, so a script must be attached before
 * begin, update or the name-based helpers run.
 */
open class MoveBehavior() : ScriptAction() {
	/**
	 * MOVE and MOVE_RANDOM_OFFSET clear isInteracting in begin and replace offset (zero or
	 * random); MOVE_OFFSET_EXACT snaps to the target and zeroes velocity in stopMove and turns off
	 * inertia in update; MOVE_OFFSET keeps the given offset.
	 */
	enum class MoveType {
		MOVE, MOVE_OFFSET, MOVE_RANDOM_OFFSET, MOVE_OFFSET_EXACT
	}

	private var finishAtCycleEnd = false
	private var finishAtCycleHalf = false
	private var noTurn = false
	/**
	 * Set once a cycle-finishing move reaches its target; from then on update ends the move on
	 * animation cycles instead of distance.
	 */
	private var looped = false
	/**
	 * Phase, in whole track cycles, at the last half-cycle crossing; begin resets it to
	 * Float.MIN_VALUE, the smallest positive float.
	 */
	private var lastPhase: Float = 0f
	private var exact = false
	private var randomRange = 0f
	private lateinit var orthogonal: Vector2
	/**
	 * While true, update returns before applying velocity or advancing params.
	 */
	private var turning = false
	private var lastFrame = 0
	private var finished = false
	/**
	 * -1 means no nav destination: stopMove then skips onDirectionSet.
	 */
	private var destination: Int = -1
	private var moveType = MoveType.MOVE_OFFSET
	var offset = Vector2()
	/**
	 * Start of the current leg; startTurn overwrites it with the actor's position, and all update
	 * vectors are measured from it.
	 */
	private var basePos: Vector2 = Vector2(0f)
	/**
	 * When non-null it overrides the nav destination in getTargetPos.
	 */
	private var targetPos: Vector2? = null
	private var walkMode: String? = null
	/**
	 * NaN means stopMove leaves worldZ alone.
	 */
	private var lane = Float.NaN
	private var keepZ = false
	private var avoidWalls = false
	private var priority = 0

	/**
	 * destination stays -1 and moveType stays MOVE_OFFSET, so arrival never calls onDirectionSet.
	 */
	constructor(pos: Vector2) : this() {
		this.targetPos = pos
	}

	constructor(destination: Int, moveType: MoveType) : this() {
		this.destination = destination
		this.moveType = moveType
	}

	constructor(destination: Int, offset: Vector2) : this(destination, MoveType.MOVE_OFFSET) {
		this.offset = offset
	}

	constructor(destination: Int) : this(destination, MoveType.MOVE)

	/**
	 * exact true switches moveType to MOVE_OFFSET_EXACT; false keeps MOVE_OFFSET.
	 */
	constructor(destination: Int, offset: Vector2, exact: Boolean) : this(destination, offset) {
		setExact(exact)
	}

	/**
	 * Phase-crossing half-cycle detection: a half-cycle boundary is crossed
	 * whenever the cycle-relative position jumps past 0.5 (or wraps past 0.0)
	 * and we now land beyond it.
	 */
	private fun crossedHalfCycle(entry: SpineTrackEntry): Boolean {
		val realPhase = entry.trackTime / entry.trackDuration
		val intPhase = floor(realPhase)
		val cycleRelative = realPhase - intPhase
		val cycleLast = lastPhase - intPhase
		// Example: duration 1, lastPhase 0.9, trackTime 1.3 gives intPhase 1, cycleLast -0.1 and
		// cycleRelative 0.3, so a wrap is detected and lastPhase becomes 1.3; at trackTime 1.6,
		// cycleLast 0.3 and cycleRelative 0.6 cross 0.5. A zero duration yields NaN, and no
		// comparison passes.
		if ((cycleLast < 0f && cycleRelative >= 0f) || (cycleLast < 0.5f && cycleRelative >= 0.5f)) {
			lastPhase = realPhase
			return true
		}
		return false
	}

	override fun update(deltaTime: Float) {
		if (finished) return
		// With nothing playing on track 0 the move ends at once.
		val trackEntry = script!!.spine.state.getCurrent(0)
		if (trackEntry == null) {
			finish()
			return
		}

		// This phase check runs before the frame-based checks below, so either can end a looped
		// move.
		if (looped && crossedHalfCycle(trackEntry)) {
			finish()
			return
		}

		val pos = script!!.worldPosition
		var moveVector = (script!!.toImageSpace(getTargetPos()) - script!!.toImageSpace(basePos))
		var actorPos = (script!!.toImageSpace(pos) - script!!.toImageSpace(basePos))

		// A zero dist makes direction and proj NaN; NaN fails the ratio test below, but the dist <
		// 1e-6 clause still counts it as arrival.
		val dist = sqrt(moveVector.get(0) * moveVector.get(0) + moveVector.get(1) * moveVector.get(1))
		val direction = moveVector / dist

		val proj = direction.get(0) * actorPos.get(0) + direction.get(1) * actorPos.get(1)

		// Inertia counts only when the first MoveBehavior on the controller is not exact, even if
		// this instance is a different one.
		val firstMoveBehavior = ScriptUtils.scriptsOf(script!!.controller).firstOrNull { it is MoveBehavior } as? MoveBehavior

		val inertiaVel =
			if (script!!.params.inertiaMode == SpineActor.InertiaMode.INERTIA && firstMoveBehavior != null
						&& firstMoveBehavior.moveType != MoveType.MOVE_OFFSET_EXACT
			) script!!.actor.speedScale else 0f

		if (looped) {
			val frameIndex = trackEntry.getCurrentFrame()
			val fc = trackEntry.getFrameCount()
			val halfCycleFrame = fc / 2

			if (finishAtCycleHalf) {
				// Crossed when the half frame lies between the previous and current frame
				// inclusive: fc 20 gives half 10, so lastFrame 9 and frame 11 cross.
				val crossed = (lastFrame <= halfCycleFrame && halfCycleFrame <= frameIndex)
				if (crossed || trackEntry.isComplete) {
					trackEntry.stop()
					if (script!!.displayActor is BaseActor) {
						script!!.spine.state.getCurrent(1)?.stop()
					}
					stopMove()
					return
				}
			} else if (finishAtCycleEnd) {
				if (trackEntry.isComplete) {
					stopMove()
					return
				}
			} else {
				// Reaching here means looped is set while neither finish flag is.
				throw IllegalStateException("Unexpected")
			}
			lastFrame = frameIndex
		} else {
			val vel = inertiaVel

			// Arrival test: inertiaVel shortens the distance, so the move ends early by that much.
			// With dist 100, vel 10 and proj 90, 90 / 90 = 1 counts as arrived.
			if ((proj / max(dist - vel, 1e-6f)) >= 1f || dist < 1e-6f) {
				script!!.params.advance(deltaTime)

				// Non-finishing moves stop on arrival; finishing ones keep playing until the cycle
				// check above ends them.
				if (!isFinishing) {
					stopMove()
					return
				} else {
					looped = true
					trackEntry.loop = false
					// Wrapping trackTime into the current cycle and clearing loop let isComplete
					// turn true at this cycle's end.
					trackEntry.trackTime = trackEntry.trackTime % trackEntry.trackDuration
				}
			}
		}

		val progress = script!!.actor.currentProgress
		// (-y, x) is the heading rotated a quarter turn, scaled by offsetTime and the facing sign,
		// giving a sideways drift added to the forward step.
		var off = Vector2(-orthogonal.get(1), orthogonal.get(0)) * (script!!.offsetTime * ItemUtil.sign(script!!.direction2))
		// The forward step is the fixed heading scaled by progress rather than a vector recomputed
		// toward the target.
		moveVector = orthogonal * progress

		moveVector = moveVector + off

		if (turning) return

		val self = script as? DelayActions
		if (self != null && !self.isActive && turning) {
			val scriptDirection = ItemUtil.sign(self.actor.direction)
			val selfPos = self.worldPosition
			val selfMoveVector = self.getRelativeOffset(selfPos, selfPos + moveVector)
			// For an inactive DelayActions, x is mirrored when the facing disagrees with the
			// move's screen-space x sign, and y is dropped for track angles under 45.
			if (scriptDirection != sign(selfMoveVector.get(0))) {
				moveVector.toArray()[0] = -moveVector.toArray()[0]
				if (abs(self.actor.getTrackAngle(trackEntry)) < 45) moveVector.toArray()[1] = 0f
			}
		}
		// Velocity is applied before advance, and lastFrame is kept for the next half-frame test.
		script!!.params.applyVelocity(moveVector, script!!.params.timeScale(), deltaTime)
		script!!.params.advance(deltaTime)
		lastFrame = trackEntry.getCurrentFrame()
	}

	override fun begin() {
		// Targets with y over 2000 are rejected after their keys are logged.
		if (getTargetPos().get(1) > 2000) {
			Logger.setCustomKey("actor.name", script!!.displayActor.name)
			Logger.setCustomKey("z", getTargetPos().get(1))
			throw IllegalStateException("Unexpectedly large z")
		}
		// A non-hidden actor is reported as not spawned; only debug builds throw, others log and
		// carry on.
		if (!script!!.actor.isHidden) {
			Logger.setCustomKey("actor.name", script!!.displayActor.name)
			Logger.setCustomKey("script.id", script!!.scriptId)
			val oops = IllegalStateException("Actor ${script!!.actor.name} is not spawned")
			if (AppConfig.debug) throw oops
			Logger.report(oops)
		}

		lastPhase = Float.MIN_VALUE
		walkMode?.let { script!!.actor.baseAnimation = it }
		// This writes targetPos, so from here getTargetPos ignores the nav point and the heading
		// stays horizontal.
		if (keepZ) targetPos = Vector2(getTargetPos().x, script!!.worldPosition.y)
		val pos = script!!.worldPosition
		// The heading is fixed once at the start; update scales it by progress instead of
		// recomputing it.
		orthogonal = (getTargetPos() - pos).normalized()

		// Clearing isInteracting matters because startTurn refuses a needed turn while it is set.
		when (moveType) {

			MoveType.MOVE -> {
				script!!.isInteracting = false
				offset = Vector2()
			}

			MoveType.MOVE_RANDOM_OFFSET -> {
				script!!.isInteracting = false
				offset = Vector2.random(randomRange)
			}

			MoveType.MOVE_OFFSET_EXACT -> {}

			MoveType.MOVE_OFFSET -> {}

		}

		// startTurn returns false only when a turn is needed but not allowed, so the move ends
		// without moving.
		if (!startTurn())
			finish()
	}

	private fun stopMove() {
		// Snapping and zeroing velocity leave the actor exactly on target without residual drift.
		if (moveType == MoveType.MOVE_OFFSET_EXACT) {
			script!!.displayActor.setWorldPositionXZ(getTargetPos())
			val v = script!!.params.velocity
			v.toArray()[0] = 0f
			v.toArray()[1] = 0f
		}
		if (!lane.isNaN()) script!!.actor.worldZ = lane
		if (destination != -1) script!!.onDirectionSet(destination)
		finish()
	}

	private fun worldOffset(): Vector2 = script!!.getRelativeOffset(basePos, getTargetPos())

	private fun playMoveAnimation() {
		val actor = script!!.actor
		// The trail is used only in the exception thrown when every animation choice fails.
		var statusMsg = "\n" +
				"cmd=$name\n" +
				"moveMode=${actor.baseAnimationName}\n" +
				"renderer=${script!!.landscapeView.requireRenderHost().renderer}\n" +
				"actor=${script!!.displayActor.name}\n" +
				"disposed=${actor.isDisposed}\n" +
				"skeleton=${actor.spine.skelHash}\n" +
				"handle=${actor.spine.handle}\n" +
				"isLoaded=${actor.spine.isLoaded}\n" +
				"useOmnidirectionalMovement=${actor.has45Animation()}"
		// A BaseActor whose skeleton has an angle uses its own animation name and skips all
		// transition handling.
		val hasAngle = actor.skeletonInfo?.angle != null
		if (actor is BaseActor && hasAngle) {
			val animNext = actor.getFullAnimationName(actor.spineAnimationName())
			script!!.queue.setTrack(0, AnimationData(animNext))
			script!!.setActive(true)
			return
		}

		var animName: String = actor.getFullAnimationName("default")
		statusMsg += "\ntrying #1 animName=\"${animName}\"..."
		if (actor.has45Animation()) {
			val direction = worldOffset().normalized()
			val isFront = direction.get(1) > -0.1f
			// Angle from horizontal in degrees: a direction of (0.6, 0.8) gives acos(0.6) ≈ 53.13,
			// with isFront true since 0.8 > -0.1.
			val angle = acos(abs(direction.get(0))) * 57.29578f

			val directionWalkName = script!!.getAnimationName(angle, isFront)
			if (directionWalkName != animName) animName = directionWalkName
			statusMsg += "\nomni movement. directionWalkName=$directionWalkName animName=\"$animName\" ang=$angle isFront=$isFront"
		}

		val hasAnimationResult = script!!.spine.state.hasAnimation(animName)
		if (hasAnimationResult) {
			val current = actor.getTrackNames().get(0)
			// An empty current track name means there is nothing to transition from.
			if (current == "") {
				playAnimation(animName)
				return
			}
			val grandpa = if (actor is GrandpaActor) actor else null
			if (grandpa != null) {
				if (grandpa.direction != targetDirection) grandpa.updateFlip()
			} else {
				actor.direction = targetDirection
			}

			val transitionName = grandpa?.getTransitionName(angleDirection)
			val turnAnimation = if (transitionName != null) arrayOf(transitionName) else null
			// The Grandpa transition wins; otherwise transitions between names with the base
			// prefix stripped are looked up; with neither, the animation plays directly.
			val turnAnimations =
				turnAnimation ?: actor.getTransitionAnimations(
					current.substringAfter(actor.baseAnimationName + "/"),
					animName.substringAfter(actor.baseAnimationName + "/")
				)
				?: let {
					playAnimation(animName)
					return
				}
			var lastEntry: SpineTrackEntry? = null

			p("turnAnimation=${turnAnimations[0]}")
			for ((i, name) in turnAnimations.withIndex()) {
				val first = i == 0
				// The first entry is set with the third argument false and each later one with
				// true; a Grandpa also gets a matching hand entry on track 1.
				lastEntry = script!!.queue.setTrack(
					0, AnimationData(
						"${actor.baseAnimationName}/$name", loop = false, !first, start = 0f
					)
				)
				if (grandpa != null) {
					script!!.queue.setTrack(
						1, AnimationData(
							"tracks/hand/$name/${grandpa.getHandSuffix()}", loop = false, !first, start = 0f
						)
					)
				}
			}

			val track = lastEntry
			if (track == null) {
				severe("lastTrack is null for ${script!!.displayActor.name}, animNext=${animName}, turn skipped")
				playAnimation(animName)
				return
			}

			// turning stays true until the last queued entry completes. Until then, update
			// applies no velocity.
			turning = true
			// The listener is placed only on the last queued entry, so earlier entries completing
			// do not end the turn.
			track.setListener { state, i, e, s ->
				onTurnTrackEvent(actor, track, animName, state, i, e, s)
			}

			// The script stays inactive until onTurnTrackEvent sees the completion.
			script!!.setActive(false)
			return
		} else statusMsg += "\nfailed with animName=\"$animName\""

		// Fallback #2 picks a walk by direction2 == 1.
		animName = if (script!!.direction2 == 1) "walk_normal" else "walk_flip"
		statusMsg += "\ntrying #2 animName=\"$animName\"..."
		if (script!!.spine.state.hasAnimation(animName)) {
			script!!.queue.setTrack(0, AnimationData(animName))
			script!!.setActive(true)
			return
		} else statusMsg += "\nfailed with animName=\"$animName\""

		// Fallback #3 is the base animation; if it is missing too, the diagnostic trail is thrown.
		animName = actor.baseAnimation
		statusMsg += "\ntrying #3 animName=\"${animName}\"..."

		if (!script!!.spine.state.hasAnimation(animName)) {
			statusMsg += "\nfailed with animName=\"$animName\""
			throw IllegalStateException("${script!!.displayActor.name}.setState() Can't find animation to move$statusMsg")
		}
		script!!.queue.setTrack(0, AnimationData(animName))
		script!!.setActive(true)
	}

	private fun onTurnTrackEvent(
		actor: SpineActor,
		lastTrack: SpineTrackEntry,
		animNext: String,
		state: SpineAnimationState,
		type: Int,
		entry: SpineTrackEntry,
		s: String
	) {
		// Only the completion ends the turn; every other event is ignored.
		if (type == SpineTrackEntry.COMPLETE) {
			// Applies the turn clip's root offset: with offset (10, 4), facing sign -1, zScale 0.5
			// and y 100, x drops by 10 and z becomes toScreenY(102).
			turning = false
			script!!.setActive(true)
			actor.resetDirection()
			val animName = lastTrack.requireAnimationName()
			val offset = actor.getAnimationOffset(animName)
			if (offset != null) {
				val projector = actor.requireProjector()
				val combined = script!!.displayActor.y + offset[1] * actor.zScale
				actor.setWorldX(actor.getWorldX() + offset[0] * ItemUtil.sign(actor.direction))
				actor.setWorldZ(projector.toScreenY(combined))
			}
			playAnimation(animNext)
		}
	}

	private fun onTurnStart(ss: Array<String>) {
		// onTurnFinished is deferred to the next render frame rather than run inside the
		// completion callback.
		turning = false
		script!!.landscapeView.requireRenderHost().runNextFrame { onTurnFinished(ss) }
	}

	private fun onTurnFinished(ss: Array<String>) {
		script!!.actor.direction = ItemUtil.opposite(script!!.actor.direction)
		if (ss[0] == script!!.actor.getFullAnimationName("turn")) {
			// Seeds x velocity after a plain turn: speed 2, facing sign -1 and timeScale 0.5 give
			// -4, then walk scales it further.
			val v0 = script!!.speed * ItemUtil.sign(script!!.direction2) / script!!.params.timeScale()
			val v = script!!.params.velocity
			v.toArray()[0] = v0
			if (script!!.actor.baseAnimationName == "walk") {
				v.toArray()[0] *= script!!.actor.speedOrDefault * AppConfig.speedScale()
			}
		}
		playMoveAnimation()

	}

	private fun onFlipDone() {
		playMoveAnimation()
	}


	/**
	 * Facing is set before the track so syncTrackDirection sees the final direction.
	 */
	private fun playAnimation(s: String) {
		if (script!!.displayActor.direction != targetDirection) {
			script!!.displayActor.direction = targetDirection
		}
		val actor = script!!.actor
		val trackEntry =
			script!!.queue.setTrack(0, AnimationData(s, true))
				?: throw IllegalStateException("Required value was null.")
		actor.syncTrackDirection(trackEntry)

		if (actor is GrandpaActor) {
			// The hand track follows the clip's last path segment: "walk/left" selects
			// tracks/hand/left/ plus the hand suffix.
			val name = s.substringAfterLast("/")
			val handEntry = script!!.queue.setTrack(
				1,
				AnimationData(
					"tracks/hand/$name/${actor.getHandSuffix()}",
					loop = true, start = 0f
				)
			)
			if (handEntry != null) actor.syncTrackDirection(handEntry)
		}
		// Updating by zero time applies the new pose at once without advancing it.
		script!!.spine.update(0f)

	}

	val angleDirection: Int
		get() {
			val relative = worldOffset()
			// atan2 in degrees: an offset of (0, 1) gives 90 before conversion to a direction.
			return AngleUtil.toDirection(atan2(relative.toArray()[1], relative.toArray()[0]) * 57.29578f)
		}

	/**
	 * Computed on every call rather than cached.
	 */
	fun getTargetPos(): Vector2 =
		targetPos ?: (script!!.nav.getPoint(destination).position + offset)

	private val targetDirection: Int
		get() {
			// A BaseActor walking backward keeps its current direction2; otherwise the sign of the
			// x offset decides.
			if (script!!.displayActor is BaseActor) return if (AngleUtil.isBackward(angleDirection)) script!!.direction2 else ItemUtil.directionOf(worldOffset().toArray()[0])
			return ItemUtil.directionOf(worldOffset().toArray()[0])
		}

	fun getDestination(): Int = destination

	/**
	 * exact overrides both finish flags, so exact moves always stop on arrival.
	 */
	val isFinishing get() = (finishAtCycleEnd || finishAtCycleHalf) && !exact

	fun getMoveType(): MoveType = moveType

	fun setNoTurn(value: Boolean) {
		noTurn = value
	}

	/**
	 * false leaves moveType unchanged.
	 */
	fun setExact(value: Boolean) {
		exact = value
		if (value) moveType = MoveType.MOVE_OFFSET_EXACT
	}

	protected fun setBasePos(value: Vector2) {
		basePos = value
	}

	protected open fun startTurn(): Boolean {
		script!!.displayActor.setVisible(true)
		// Resets basePos, so a value from setBasePos lasts only until a turn starts.
		basePos = script!!.worldPosition

		val direction = worldOffset().normalized()
		val isFront = direction.get(1) > -0.1f
		val isTurn = targetDirection != script!!.direction2
		val actor = script!!.actor

		// A refused turn returns false, which begin turns into finish.
		if ((noTurn || script!!.isInteracting) && isTurn) {
			return false
		} else if (actor.hasTurnAnimation() && isTurn) {
			val angle = acos(abs(direction.get(0))) * 57.29578f
			val animNext = script!!.getAnimationName(angle, isFront)

			// flip the model
			val ss = script!!.getAnimationSequence(actor.getTrackNames().get(0), animNext)

			// A sequence whose first clip is missing only warns, then falls through to the flip
			// path.
			if (ss != null) {
				if (!script!!.spine.state.hasAnimation(ss[0])) {
					if (script!!.isDebugLogging || actor.isDebugTracks) {
						p("=== WARNING: ${script!!.displayActor.name}: no full flip animation found from: \"${actor.getTrackNames().get(0)}\" to \"$animNext\". Animation can look weird")
					}
				} else {
					var track = script!!.playSequence(
						actor.getTrackNames().get(0),
						ss[0],
						false
					)
					turning = true
					if (ss.size > 1)
						// With two clips the completion hook moves to the second, so onTurnStart
						// waits for the whole sequence.
						track = script!!.queue.setTrack(
							0, AnimationData(
								ss[1], loop = false, true
							)
						)
					track?.runOnComplete { onTurnStart(ss) }
					return true
				}
			}

			// A non-BaseActor starts no animation here, yet true is still returned.
			val displayActor = script!!.displayActor
			if (displayActor is BaseActor)
				displayActor.runFlipAnimation(isFront, animNext) { onFlipDone() }

		} else {
			playMoveAnimation()
		}

		return true


	}

	fun setFinishAtCycleEnd(value: Boolean) {
		finishAtCycleEnd = value
	}

	fun setFinishAtCycleHalf(value: Boolean) {
		finishAtCycleHalf = value
	}

	/** The motion ("walk" or "run") the actor walks with. */
	fun setWalkMode(mode: String) {
		walkMode = mode
	}

	fun setStopMode(exact: Boolean) = setExact(exact)

	/**
	 * Inverts: turn true means noTurn false.
	 */
	fun setTurnMode(turn: Boolean) = setNoTurn(!turn)

	/** The depth (z) of the lane the walk ends on. */
	fun setLane(z: Float) {
		lane = z
	}

	fun setLoop(value: Boolean) = setFinishAtCycleEnd(value)

	/**
	 * Reads finishAtCycleEnd, not the runtime looped flag.
	 */
	var isLooped: Boolean get() = finishAtCycleEnd; set(value) = setLoop(value)

	fun setRunning(run: Boolean) = setWalkMode(if (run) "run" else "walk")

	fun setKeepDirection(value: Boolean) = setNoTurn(value)

	fun setPrecise(value: Boolean) = setExact(value)

	/** The walk keeps the actor's depth: it goes along x only. */
	fun setOrthogonal(value: Boolean) {
		keepZ = value
	}

	/** The walk is one that keeps clear of the scene's walls (the scene steers it there). */
	fun setAvoidWalls(value: Boolean) {
		avoidWalls = value
	}

	/** The walk's priority among the scene's moves. */
	fun setPriority(value: Int) {
		priority = value
	}

	/**
	 * For example destination 3, MOVE and cycle-end finishing give "move(dst=3, MOVE
	 * toFinishAtCycleEnd)".
	 */
	override val name: String get() {
		var descr = "dst=$destination, $moveType"
		if (moveType == MoveType.MOVE_OFFSET || moveType == MoveType.MOVE_OFFSET_EXACT) descr += ", offset=$offset"
		if (exact) descr += ", exact"
		if (finishAtCycleEnd) descr += " toFinishAtCycleEnd"
		if (finishAtCycleHalf) descr += " toFinishAtCycleHalf"
		if (avoidWalls) descr += ", avoidWalls"
		if (priority != 0) descr += ", priority=$priority"
		return "move($descr)"
	}

}
