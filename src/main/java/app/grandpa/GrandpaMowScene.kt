package app.grandpa

import app.actor.AnimationData
import app.actor.SpineActor
import config.AppConfig
import util.ItemUtil
import util.CollectionUtil
import geom.Vector2
import events.EventBus
import script.DelayActions
import kotlin.math.abs
import kotlin.math.sqrt
import movement.AnimationAction
import movement.DelayAction
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript
import movement.WaitAction
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Runs grandpa's lawn-mowing scene. setupAnimations queues the walk to a start point and
 * subscribes to "rain" events. updateMowing queues the next batch of commands: start a line, mow
 * segments, sweat breaks, or the finish. MowTask pushes the actor sideways until it covers its
 * distance. Rain or more than 180 elapsed seconds ends mowing, and both updateMowing and MowTask
 * check for it.
 */
class GrandpaMowScene : GrandpaBaseScene("grandpa_mow"), EventBus.EventListener {
	/**
	 * Set only by onRain and never reset here, so a single rain event ends mowing for the rest of
	 * the scene.
	 */
	private var rainFell = false
	/**
	 * Captured when each MowTask begins; MowTask measures its travelled distance from this point.
	 */
	private var mowPosition: Vector2 = Vector2(0f, 0f)
	/**
	 * Captured by BeginLineTask; updateMowing compares the actor's x with it to decide whether the
	 * current line is longer than 125 units.
	 */
	private var beginPosition: Vector2 = Vector2(0f, 0f)

	/**
	 * Clears the queue, then queues an optional stretch, a wait, the forgot-something animation,
	 * idle, a wander script and a delay. setupAnimations calls this and then appends its own
	 * commands after these.
	 */
	private fun queueIntro() {
		this.clear()
		if (this.grandpaAppearance.isOpen && !umbrella.isOpened) {
			this.enqueueCommand(StretchAnimation())
		}
		this.enqueueCommand(WaitAction())
		this.enqueueCommand(AnimationAction("mini_scene/forgot_something"))
		this.enqueueCommand(DelayActions.DelayAction(1))
		this.enqueueCommand(IdleScript())
		this.enqueueCommand(this.createDefaultAction())
		this.enqueueCommand(DelayAction(1000))
	}

	override val isWarmSeason: Boolean
		get() = this.scene.isAvailable && (this.locale == "summer" || this.locale == "autumn")

	override fun updateMowing() {
		val actor = this.actor
		val animName = actor.animationNames[0]
		// True only when the current animation is already the mow loop; otherwise this is the
		// first call and a start animation plus a new line are queued.
		val useSweatAnim = CollectionUtil.namesOf("mow/mow").contains(animName)
		val rain = rainFell || this.elapsedSeconds > 180f
		if (rain) {
			this.enqueueCommand(AnimationAction("mow/mow_finish2"))
			this.enqueueCommand(MoveBehavior(2))
			this.enqueueCommand(IdleScript())
			this.enqueueCommand(this.createDefaultAction())
			this.enqueueCommand(StopScript())
			return
		}
		// Higher level lowers the chance. For example, level 0.75 gives sqrt(0.25) = 0.5, and
		// level 1 gives 0, so grandpa never sweats.
		val sweatChance = sqrt(1f - this.grandpaAppearance.level)
		val wantSweat = this.random.nextFloat() < sweatChance && !AppConfig.debugMode
		if (useSweatAnim) {
			// Start a new line once the actor has moved far enough from where the current one began
			val dx = this.actor.worldX - this.beginPosition.toArray()[0]
			// For example, a line begun at x 100 with the actor now at 240 gives dx 140, so a new
			// line starts after delay 1. The leftward case uses delay 2.
			if (dx > 0 && abs(dx) > 125f) {
				if (wantSweat) {
					this.enqueueCommand(AnimationAction("mow/mow_sweat"))
				}
				this.enqueueCommand(DelayActions.DelayAction(1))
				this.enqueueCommand(this.BeginLineTask())
				this.enqueueCommand(this.MowTask(150))
			} else if (dx < 0 && abs(dx) > 125f) {
				if (wantSweat) {
					this.enqueueCommand(AnimationAction("mow/mow_sweat"))
				}
				this.enqueueCommand(DelayActions.DelayAction(2))
				this.enqueueCommand(this.BeginLineTask())
				this.enqueueCommand(this.MowTask(150))
			} else if (wantSweat) {
				this.enqueueCommand(this.MowTask(75))
				this.enqueueCommand(AnimationAction("mow/mow_sweat"))
				this.enqueueCommand(this.MowTask(75))
			} else {
				this.enqueueCommand(this.MowTask(150))
			}
		} else {
			this.enqueueCommand(AnimationAction("mow/mow_start2"))
			this.enqueueCommand(this.BeginLineTask())
			if (wantSweat) {
				this.enqueueCommand(this.MowTask(75))
				this.enqueueCommand(AnimationAction("mow/mow_sweat"))
				this.enqueueCommand(this.MowTask(75))
			} else {
				this.enqueueCommand(this.MowTask(150))
			}
		}
	}

	override fun onEnter() {
		super.onEnter()
		this.playAnimation("mower", "animation", 1f)
	}

	fun onRain(e: EventBus.Event) {
		if (e.type == "rain") {
			this.rainFell = true
		}
	}

	override fun onStop() {
		super.onStop()
		this.runner.unsubscribe(this)
	}

	/**
	 * Any event is cast to EventBus.Event; a non-Event argument throws ClassCastException.
	 */
	override fun onEvent(event: Any?) {
		onRain(event as EventBus.Event)
	}

	override fun setupAnimations() {
		// While mowing, the actor only moves during the pushing part of each mow cycle
		actor.speedFunction = { animName, defaultSpeed ->
			val track = checkNotNull(this.spineObject.state.getCurrent(0))
			val progress = (track.trackTime / track.trackDuration) % 1
			if (animName == "mow/mow") {
				// Progress is the fraction of the current loop, wrapped by % 1. For example,
				// trackTime 3.7 over duration 2 gives 0.85, which falls inside the window and
				// yields 40% speed. Other animations return NaN.
				if (progress >= 0.59574467f && progress <= 0.85106385f) {
					actor.speed * .4f
				} else 0f
			} else Float.NaN
		}
		// The fraction lies in [0.4, 0.6); the offset is that fraction of the vector from nav
		// point 2 to nav point 0.
		val offsetPercent = 0.4f + this.random.nextFloat() * 0.2f
		val offset = this.nav.getPoint(0).position.minus(this.nav.getPoint(2).position).times(offsetPercent)
		// With flag 1 set, the actor is placed at the offset immediately. Otherwise the move is
		// queued after the optional intro and two turn animations.
		if (this.hasFlag(1)) {
			this.moveToOffset(2, offset)
			this.setActorDirection(1)
		} else {
			if (this.random.nextInt(5) == 0 && !AppConfig.debugMode) {
				this.queueIntro()
			} else {
				this.clear()
			}
			this.enqueueCommand(AnimationAction("rotation/45"))
			this.addCallbackNow ({ this.setActorDirection(ItemUtil.directionIndex(this.direction2)) })
			val turn = AnimationAction("rotation/45")
			turn.setLoop(true)
			this.enqueueCommand(turn)
			val blockMove = MoveBehavior(2, MoveBehavior.MoveType.MOVE_OFFSET)
			blockMove.offset = Vector2(offset)
			this.enqueueCommand(blockMove)
		}
		// Runs in both branches and is paired with the unsubscribe in onStop.
		runner.subscribe("rain", this)
	}

	override fun getWalkAnimation(walkAnim: String, inverse: Boolean): String? {
		return when (walkAnim) {
			"walk/0", "mow/mow", "mow/mow_sweat" -> if (inverse) "mow/rotation" else null
			"mini_scene/forgot_something", "mow/mow_finish2" -> if (inverse) "rotation/0" else null
			else -> super.getWalkAnimation(walkAnim, inverse)
		}
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// cur is checked first, so a transition from finish2 to start2 blends for 0.1 rather than
		// 0.
		if (CollectionUtil.namesOf("mow/mow_finish2").contains(cur)) {
			return 0.1f
		}
		if (CollectionUtil.namesOf("mow/mow_start2").contains(next)) {
			return 0f
		}
		return super.getTransitionDuration(cur, next)
	}

	companion object {}

	inner class MowTask(private val distance: Int): ScriptAction() {

		override val name = "mows(${this.distance})"

		override fun begin() {
			this@GrandpaMowScene.mowPosition = this@GrandpaMowScene.worldPosition
			// Loops the mow animation with no mix. The listener replays the sound on each COMPLETE
			// so that every cycle has its own sound.
			val track = this@GrandpaMowScene.queue.setAnimation(0, AnimationData("mow/mow", true, mixDuration = 0f))
			val volume = 1.5f
			this@GrandpaMowScene.sensor.play("mow.ogg", volume = volume)
			checkNotNull(track)
			track.setListener { _, type, _, _ ->
				if (type == SpineTrackEntry.COMPLETE) {
					this@GrandpaMowScene.sensor.play("mow.ogg", volume = volume)
				}
			}
		}

		override fun update(dt: Float) {
			val d = ItemUtil.getDirectionSign(this@GrandpaMowScene.direction2)
			val walkSpeed = this@GrandpaMowScene.actor.currentProgress
			this@GrandpaMowScene.params.applyVelocity(Vector2(walkSpeed * d, 0f), this@GrandpaMowScene.params.timeScale(), dt)
			this@GrandpaMowScene.params.advance(dt)
			val dx = abs(this@GrandpaMowScene.actor.worldX - this@GrandpaMowScene.mowPosition.toArray()[0])
			val rain = this@GrandpaMowScene.rainFell || this@GrandpaMowScene.elapsedSeconds > 180f
			// For example, with mowPosition x at 300 and distance 75, the task finishes once the
			// actor's x reaches 375 or 225, or as soon as rain or timeout occurs.
			if (rain || dx >= this.distance) {
				this.finish()
			}
		}
	}

	inner class BeginLineTask: ScriptAction() {
		override val name: String = "beginLine"

		/**
		 * Finishes inside begin, so recording the line start takes no scene time.
		 */
		override fun begin() {
			this@GrandpaMowScene.beginPosition = this@GrandpaMowScene.worldPosition
			this.finish()
		}
	}
}

private fun GrandpaMowScene.clear() = controller.clear()
private fun GrandpaMowScene.createDefaultAction() = createWanderScript()
private fun GrandpaMowScene.playAnimation(prop: String, anim: String, timeScale: Float) = playAnimationOn(prop, anim, timeScale)
private val SpineActor.animationNames get() = trackNames
/**
 * Used by the speedFunction, which scales it by 0.4 during the push window.
 */
private val SpineActor.speed get() = walkSpeed * speedOrDefault
private val AppConfig.debugMode get() = debug
private fun ItemUtil.getDirectionSign(direction: Int) = sign(direction)
private val GrandpaBaseScene.scene get() = sceneState
