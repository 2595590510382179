/*
 * Drives a horse actor on the landscape. The init block sets its skeleton, atlas, scale, speeds
 * and pause range, and the horse then picks which script to run. Scripts are chained through a
 * first-in-first-out queue of blocks: enqueue and doScriptFinish call startNextScript, which takes
 * the oldest block or falls back to a new HorseScript, while onUpdate starts an idle pose whenever
 * no script is set. Two TrackTimer entries time overlay animations on tracks 1 and 2, beside the
 * body on track 0. onTrackStart arms or clears these timers through updateTracks, and step mode
 * fires them each frame. Overrides of speed and duration shape how walking and running start and
 * stop.
 */
package app.horse

import village.ScriptSpineActor as ActorScript
import app.actor.AnimationData
import animal.script.AnimalBase as Creature
import app.landscape.LandscapeView
import math.MathUtil
import geom.Vector2 as Point
import config.AppConfig as Debug
import time.Clock as Time
import util.RandomUtil
import util.WeightedRandom
import rs.core.p
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import anim.AnimationNames
import kotlin.math.pow
import kotlin.random.Random

/**
 * Lets Clock be read as currentTimeMillis through now(). All timer arithmetic below treats the
 * result as milliseconds: it scales by 0.001 for seconds and subtracts 1000 for one second.
 */
private fun Time.currentTimeMillis() = now()

class Horse(view: LandscapeView) : Creature(view) {

  /**
   * Skin index. Increases after each mouse/touch selection.
   */
  private var skinIndex = 0
  private val horseView = view
  // The generator is built on first use. Its seed adds this object's hash to the clock, so horses
  // created at the same moment get different seeds.
  private val randomLazy = lazy { createRandom() }
  private val random: Random
    get() = this.randomLazy.value
  private val trackCount = 9
  // Index 0 times the tail overlay on track 1, and index 1 times the head overlay on track 2. A
  // startTime of 0 means the timer is disarmed, and step mode skips it.
  private val trackTimers = arrayOf(TrackTimer(0f, 0), TrackTimer(0f, 0))
  /**
   * What runs when the running script has ended, first queued first.
   */
  private val queued = ArrayDeque<(Horse) -> Unit>()
  /**
   * How long, in ms, the horse's routine (HorseScript) grazes before its next pose.
   */
  @set:JvmName("pauseRangeValue") var pauseRange = LongRange.EMPTY

  init {
    this.name = "horse"
    setFolder("horse")
    requireSkinSet("horse")
    setSkeletonFiles(arrayOf("horse.skel"))
    setDefaultAnimation("walk/default")
    setDirection(2)
    this.setScale(0.124999985f)
    setWalkSpeed(170f)
    setRunSpeed(340f)
    // The graze pause defaults to 60000 to 240000 ms, that is, one to four minutes.
    setPauseRange(60000L..240000L)
  }

  private fun setFolder(folder: String) = setSkeletonName(folder)
  private fun requireSkinSet(name: String) = setAtlasName(name)
  private fun setSkeletonFiles(files: Array<String>) = setAttachmentNames(files)
  private fun setDefaultAnimation(name: String) = setInitialAnimation(name)
  private fun setPauseRange(range: LongRange) { pauseRange = range }
  @JvmName("setScaleValue") private fun setScale(scale: Float) { this.scale = scale }
  private val currentScript get() = script

  override fun doStageAdded() {
    super.doStageAdded()
    this.onTap.add(this::onTap)
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    this.onTap.remove(this::onTap)
  }

  override fun doScriptFinish(script: Script) {
    // Only a normal finish moves the queue on. A cancelled script does not start the next block.
    if (script.isCancelled) return
    startNextScript()
  }

  override fun onAfterSetup() {
    // The horse starts grey. The first tap reads skinIndex 0 and switches to white.
    this.spine.skeleton.setSkin("grey")
    autoHitRect()
    p("Horse.doLoaded() after autoHitRect(), width=${this.width}")
    spine.setAttachmentColor("shadow_horse", villageLandscape.getShadowColor())
  }

  private fun onTap(e: RsMotionEvent) {
    if (!this.landscape.isTapEnabled) return
    val skel = this.spine.skeleton
    // The post-increment cycles white, grey, brown, black. For example, the fifth tap reads 4, and
    // 4 % 4 is 0, so white comes back.
    val color = when(skinIndex++ % 4) {
      0 -> "white"
      1 -> "grey"
      2 -> "brown"
      3 -> "black"
      else -> throw IllegalStateException("Unexpected")
    }
    p("skinName=$color")
    skel.setSkin(color)
    // Reapplies the setup pose after the skin change so the new skin's attachments take effect.
    skel.setToSetupPose()
  }

  fun randomPose(): HorsePose {
    // Winter offers kinds 4 and 5, and other seasons offer 2 and 3. poseFor may then fold these
    // kinds.
    val v = if (horseView.context.season.id == "winter") listOf(4, 5) else listOf(2, 3)
    return poseFor(v.random())
  }

  fun poseFor(i: Int): HorsePose {
    var kind = i
    // While the barrier is visible, kinds 2 to 5 fold to kind % 2, so 2 and 4 become 0 and 3 and 5
    // become 1. Other kinds pass through unchanged.
    if (kind in 2 until 6 && this.landscape.barrier.isVisible) {
      kind = kind % 2
    }
    return HorsePose(kind)
  }

  fun playRandomIdle(rope: Boolean = false) {
    // Picks idle kind 0, 1 or 6 with equal chance.
    val pose = mutableListOf(0, 1, 6).random()
    this.play(poseFor(pose))
  }

  fun isScriptReady() : Boolean {
    // Returns false when there is no script or the script is not a HorseScriptBase.
    val script = getScript() as? HorseScriptBase ?: return false
    return script.isRunning
  }

  fun queueRunScript() {
    this.enqueue { _ ->
      runScript(HorseScript())
    }
  }

  fun queueRunScript(pose: HorsePose, onDone: (Script) -> Unit) {
    this.enqueue { _ ->
      runScript(pose, onDone)
    }
  }

  /**
   * Runs [pose] at once in place of the running script.
   */
  fun play(pose: HorsePose) {
    runScript(pose)
  }

  /**
   * Queues [block]; it runs once the running script has ended, or at once when none runs.
   */
  fun enqueue(block: (Horse) -> Unit) {
    queued.addLast(block)
    // The block is added before the call. An older queued block therefore still runs first, even
    // when startNextScript fires here.
    if (script == null) startNextScript()
  }

  /**
   * Runs what was queued first; with nothing queued the horse goes on with its routine.
   */
  fun startNextScript() {
    val next = queued.removeFirstOrNull()
    // With an empty queue the horse gets a fresh HorseScript, so a normal finish never leaves it
    // without a script.
    if (next != null) next(this) else runScript(HorseScript())
  }

  fun createCartScript(): CartScript {
    return CartScript()
  }

  override fun runTest() {
    runScript(CharacterScene())
  }

  override fun onUpdate(delta: Float) {
    // Step mode times the tail and head overlays on every frame while a script runs.
    updateTracks(2)
    // A horse left without a script falls back to its idle script.
    if (script != null) return
    startIdleScript()
  }

  private fun startIdleScript() {
    // When disposed or skipped, no script is set, so onUpdate comes back here on every frame.
    if (isDisposed || Debug.skipCreatures) return
    if (Debug.idleOnly) {
      playRandomIdle()
      return
    }
    // Outside idle-only debugging, a horse without a script takes pose kind 6.
    play(poseFor(6))
  }

  fun isNearTarget(): Boolean {
    val script = getScript() as? HorseScriptBase ?: return false
    if (!script.isRunning) return false
    // target is relative to the landscape origin. Adding the origin gives a world XZ point, and
    // anything within 50 units counts as near.
    val distance = script.target.plus(this.landscape.origin).distance(this.getWorldPositionXZ())
    return distance < 50f
  }

  override fun getWalkAnimations(): Set<String> {
    // Adds the two pasture step animations and the kicks and mane overlays to the walk set.
    return super.getWalkAnimations() + setOf(animationNames[0], animationNames[1], animationNames[3], animationNames[4])
  }

  override fun getEndAnimation(): String {
    // A walk ends with "walk/end" when the direction index is 2, and with "walk/end_left"
    // otherwise. Other base animations go to super.
    return if (this.getBaseAnimationName() == "walk") {
      if ((this.getDirectionIndex() == 2)) this.getBaseAnimationName() + "/end" else this.getBaseAnimationName() + "/end_left"
    } else super.getEndAnimation()
  }

  // If the spine state lacks the named end animation, each end case falls back to its _left
  // variant, then to _right. The walk case passes speed times the speed factor to
  // computeInertiaDistance and scales the result by 3. The run case passes the raw run speed and
  // scales by 1.6.
  override fun getAnimationDuration2(animName: String): Float {
    val baseSpeed = this.getWalkSpeed() * this.getSpeedOrDefault()
    return when (animName) {

      "walk/end" -> {
        val g = MathUtil.area(Point(0.4f, this.getWalkSpeed()), Point(0.825f, 0f))
        var name = animName
        if (!this.spine.state.hasAnimation(name)) name = "walk/end_left"
        computeInertiaDistance(if (this.spine.state.hasAnimation(name)) name else "walk/end_right", baseSpeed, g / this.getWalkSpeed()) * 3
      }

      "run/end" -> {
        val g = MathUtil.area(Point(0.3f, this.getRunSpeed()), Point(0.82f, 0f))
        var name = animName
        if (!this.spine.state.hasAnimation(name)) name = "run/end_left"
        computeInertiaDistance(if (this.spine.state.hasAnimation(name)) name else "run/end_right", this.getRunSpeed(), g / this.getRunSpeed()) * 1.6f
      }

      else -> super.getAnimationDuration2(animName)
    }
  }

  override fun getAnimationSpeed(name: String, speed: Float): Float {
    // Clamping keeps the phase inside 0 to 1 before it goes to MathUtil.progress.
    val s = speed.coerceIn(0f, 1f)
    val spd = this.getWalkSpeed() * this.getSpeedOrDefault()
    return when (name) {

      "run/end" -> {
        // Speed equals runSpeed × (1 − p^(1/4)), where p is the progress of s between 0.3 and
        // 0.82. For example, p = 0.0625 has a fourth root of 0.5, which leaves half the run speed.
        // Most of the slowdown comes early.
        this.getRunSpeed() + (0f - this.getRunSpeed()) * (MathUtil.progress(s, 0.3f, 0.82f).pow(1f / 4f))
      }

      "walk/start" -> {
        // Ramps from 0 up to spd with the same fourth-root ease, between phases 0.125 and 0.6875.
        0f + (spd - 0f) * (MathUtil.progress(s, 0.125f, 0.6875f).pow(1f / 4f))
      }

      "walk/end" -> {
        // Falls linearly from spd to 0 between phases 0.4 and 0.825.
        spd + (0f - spd) * MathUtil.progress(s, 0.4f, 0.825f)
      }

      in setOf(animationNames[0], animationNames[1]) -> {
        // Pasture steps move at a quarter of the walk speed, which is 42.5 at the default 170.
        0.25f * this.getWalkSpeed()
      }

      "run/walk_run" -> {
        // Blends quadratically from walk to run speed. At s = 0.5 the speed has covered a quarter
        // of the gap.
        spd + (this.getRunSpeed() - spd) * (s * s)
      }

      else -> {
        super.getAnimationSpeed(name, speed)
      }
    }
  }

  override fun start() {
    if (Debug.skipCreatures) return
    // About 30% of starts open with pose kind 7. The rest go through the queue.
    if (random.nextFloat() <= 0.3f) {
      play(poseFor(7))
    } else {
      startNextScript()
    }
  }

  override fun onTrackStart(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
    val script = this.currentScript as? HorseScriptBase ?: return
    // Reacts only when the entry passed in differs from the one stored for track 0. The hoof
    // listener is attached to the stored entry, and only when its animation belongs to the current
    // base, such as "walk/...".
    if (trackIndex == 0 && entry != this.trackEntries[0]) {
      val bodyEntry = this.trackEntries[0]
      if (trackIndex == 0 && bodyEntry != null && data.name.startsWith(this.getBaseAnimationName() + "/")) {
        bodyEntry.setListener { _, type, _, event ->
          when (type) {
            SpineTrackEntry.EVENT -> when (event) {
              "snd" -> {
                // Each "snd" event plays one randomly picked hoof name with ".ogg" appended.
                script.soundPlayer.play(RandomUtil.pick(hoofSoundNames) + ".ogg")
              }
            }
          }
        }
      }
      // Locomotion and pasture-step bodies arm the overlay timers. Any other body clears both
      // overlays.
      if (this.trackNames[0] in setOf("walk/default", "run/default", "walk/stay", animationNames[0], animationNames[1])) {
        updateTracks(0)
      } else {
        updateTracks(1)
      }
    }
  }

  // Maps track to timer as trackIndex − 1, so resetTrack(2) sets timer 1. Backdating by one second
  // with a zero interval makes the next step-mode pass fire as soon as elapsed time passes the
  // current overlay's duration.
  fun resetTrack(trackIndex: Int) {
    trackTimers[trackIndex - 1].startTime = Time.currentTimeMillis() - 1000
    trackTimers[trackIndex - 1].interval = 0f
  }

  fun updateTracks(mode: Int) {
    // Every mode needs an ActorScript; without one the call does nothing.
    val script = getScript() as? ActorScript ?: return
    when(mode) {

      // step mode
      2 -> {
        var now = Time.currentTimeMillis()
        for (i in 0 until trackTimers.size) {
          val trackIndex = i + 1
          val timer = trackTimers[i]
          if (timer.startTime == 0L) continue
          val entry = this.trackEntries[trackIndex]
          var duration = 0f
          if (entry != null) {
            // The current overlay clip's length in seconds, or 0 when the track is empty.
            duration = entry.getAnimationEnd() - entry.getAnimationStart()
          }
          val elapsed = (now - timer.startTime) * 0.001f
          // Fires once the time since the last start exceeds clip length plus interval. For
          // example, a 1.5 s tail clip with a 10 s interval fires after 11.5 s.
          if (elapsed - duration > timer.interval) {
            if (i > 1) continue
            if (i == 0) {
              val tail = Pair(3f, "tracks/tail")
              val tail1 = Pair(1f, "tracks/tail_1")
              val tail2 = Pair(1f, "tracks/tail_2")
              val tail3 = Pair(1f, "tracks/tail_3")
              val tail4 = Pair(3f, "tracks/tail_4")
              // Weights 3, 1, 1, 1 and 3 favour the plain tail and tail_4 over the three numbered
              // variants.
              val tails = arrayOf(tail, tail1, tail2, tail3, tail4)
              val tailPick = WeightedRandom(tails)
              val name = tailPick.next()
              script.tracks.setAnimation(trackIndex, name, false, false)
              // The random part is truncated to an integer, so the interval is 8, 9, 10 or 11 s.
              // For example, nextFloat 0.5 gives 8 + 2 = 10.
              timer.interval = tailIntervalRange.start + ((tailIntervalRange.endInclusive - tailIntervalRange.start) * random.nextFloat()).toInt()
            } else if (i > 0) {
              // While the pose reports a busy head, no head overlay is set, but the timer still
              // rearms below.
              if (!(script is HorsePose && script.isHeadBusy())) {
                val bodyAnimation = trackNames[0]
                // While running, the head only waves the mane. Non-pasture bodies pick the mane or
                // a neigh. Pasture steps loop grass pinching.
                if (bodyAnimation == "run/default") {
                  val animationName = listOf(animationNames[4]).random()
                  script.tracks.setAnimation(trackIndex, animationName, false, false)
                } else if (bodyAnimation != animationNames[0] && bodyAnimation != animationNames[1]) {
                  val animationName = listOf(animationNames[4], "tracks/head_neighs").random()
                  script.tracks.setAnimation(trackIndex, animationName, false, false)
                } else {
                  script.tracks.setAnimation(trackIndex, animationNames[2], true, false)
                }
              }
              // The next head overlay comes 2 to 4 s later, drawn from the global Random.
              timer.interval = 2f * Random.nextFloat() + 2f
            }
            timer.startTime = Time.currentTimeMillis()
          }
        }
      }

      // reset mode
      1 -> {
        var trackIndex = 0
        var trackTimerIndex = 0
        while (trackTimerIndex < trackTimers.size) {
          trackIndex = trackTimerIndex + 1
          // Fades out tracks 1 and 2 over 0.2 and disarms both timers. They stay idle until normal
          // mode arms them again.
          script.tracks.clearTrack(trackIndex, 0.2f)
          trackTimers[trackTimerIndex].startTime = 0
          trackTimerIndex++
        }
      }

      // normal mode
      0 -> {
        // Arms a timer only while it is disarmed, so repeated track starts don't push back a
        // pending overlay.
        if (trackTimers[0].startTime == 0L) {
          trackTimers[0].startTime = Time.currentTimeMillis()
          trackTimers[0].interval = tailIntervalRange.start + ((tailIntervalRange.endInclusive - tailIntervalRange.start) * random.nextFloat()).toInt()
        }
        if (trackTimers[1].startTime == 0L) {
          trackTimers[1].startTime = Time.currentTimeMillis()
          // The first head overlay waits 1 to 3 s, shorter than later ones.
          trackTimers[1].interval = 1f + 2f * Random.nextFloat()
        }
      }
    }
  }

  private fun createRandom(): Random {
    return Random(Time.currentTimeMillis() + this.hashCode())
  }

  companion object {

    /**
     * Sound names for hits.
     */
    private val hoofSoundNames = AnimationNames.build("hoof_", 7, 1)

    /**
     * Tail intervals in seconds.
     */
    private val tailIntervalRange = 8f..12f

    /**
     * Indices used elsewhere: 0 and 1 are the pasture steps, 2 is head grass pinching, 3 is kicks
     * and 4 is the waving mane.
     */
    val animationNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "tracks/kicks", "tracks/waving_mane")
  }

  // interval is in seconds and startTime in milliseconds, with 0 meaning disarmed.
  class TrackTimer(var interval: Float, var startTime: Long)
}
