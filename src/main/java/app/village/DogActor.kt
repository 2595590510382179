/*
 * Drives a dog on a Spine skeleton: it layers head and tail overlay tracks over its body
 * animation, stores a buried bone position in the landscape info, and shapes walk and run speeds
 * over each animation's phase. When track 0 starts, onTrackStart picks tail and head clips and
 * queues them on tracks 1 and 2; the walk branch hands off to applyWalkTracks, which re-queues
 * itself each time its head clip completes. getAnimationSpeed gives the speed at each phase, and
 * getAnimationDuration2 adds up the same piecewise curves to size the end-of-walk and end-of-run
 * clips. onLandscapeLoaded reads the "bone" attribute, and the bone setter writes it back whenever
 * it changes.
 */
package app.village

import animal.script.AnimalBase
import animal.script.CatPose
import village.ScriptSpineActor
import village.SceneRoot
import village.SpineAnimator
import yo.nativeland.village.ActivityResult as RequestResult
import movement.ScriptAction
import app.actor.AnimationData
import anim.AnimationNames
import geom.Vector2
import math.MathUtil as Interpolation
import color.ColorTransforms as ColorTransformUtil
import config.AppConfig
import app.landscape.LandscapeView
import app.scene.walk.WalkMap.Zone as LevelId
import rs.core.json.JsonUtil
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs
import kotlin.random.Random

class DogActor(view: LandscapeView, obj: SpineObject) : AnimalBase(view, obj) {
  /**
   * Pairs a horizontal position with the level it lies on; toJson stores the level by its value
   * string, and onLandscapeLoaded matches that string back to an entry.
   */
  class BoneLocation(val x: Float, private val levelId: LevelId) {
    fun getLevelId(): LevelId {
      return this.levelId
    }

    val zone: LevelId
      get() = levelId

    fun toJson(): JsonObject {
      val map = LinkedHashMap<String, JsonElement>()
      JsonUtil.putFloat(map, "x", x)
      JsonUtil.putString(map, "level", levelId.value)
      return JsonObject(map)
    }
  }

  private val view: LandscapeView = view

  private var skinName = "dirt/summer"

  var animationsEnabled = true
  private var active = true

  /**
   * Read by onShown to pick the mouth attachment; resetActor puts it back to NONE.
   */
  var mouthItem: MouthItem = MouthItem.NONE
    set(value) { field = value }

  var timeStamp: Long = 0
  private var headBarks: Boolean = false
  private var attention: Float = 0f

  /**
   * BoneLocation is a plain class, so the early return skips only the very same instance; a new
   * instance with equal values is still written, and null is passed on as a null attribute.
   */
  var bone: BoneLocation? = null
      set(value) {
        if (field == value) return
        field = value
        val bone = this.bone
        landscapeInfo.setAttribute("bone", bone?.toJson())
      }

  /**
   * Hides or shows the mouth slot through its alpha (0 or 1) rather than changing the attachment;
   * nothing is applied until the value first changes from true.
   */
  var mouthVisible: Boolean = true
      set(value) {
        if (field == value) return
        field = value
        val ct = ColorTransformUtil.alpha(if (value) 1.0f else 0.0f)
        spine.setSlotColorTransform("mouth", ct)
      }

  /**
   * Delegates to the base class's initialAnimation, so the value set in init becomes the starting
   * animation.
   */
  private var defaultAnimationName by this::initialAnimation

  /**
   * walkSpeed 130 and runSpeed 600 are the two speeds that getAnimationSpeed and
   * getAnimationDuration2 blend between.
   */
  init {
    defaultAnimationName = "walk/default"
    name = "dog"
    skeletonName = "dog"
    atlasName = "dog"
    attachmentNames = arrayOf("dog.skel")
    setFlipValue(2)
    scale = 0.09374999f
    walkSpeed = 130f
    runSpeed = 600f
    setMoving(true)
  }

  /**
   * Builds its own SpineObject from the view's renderer and spine manager.
   */
  constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.context.spineManager))

  override fun resetActor() {
    super.resetActor()
    mouthItem = MouthItem.NONE
  }

  override fun createPoseMotion(pose: CatPose): ScriptAction {
    return DogPose(pose)
  }

  /**
   * Only a ScriptSpineActor script can accept; any other script type, or none, refuses every
   * request.
   */
  override fun canHandleRequest(request: String): Boolean {
    val script = this.script
    return script is ScriptSpineActor && script.processRequest(request) == RequestResult.ACCEPT
  }

  /**
   * Registers named events at fixed positions on the chest and skull dig animations, so listeners
   * can react at those points; then tints the shadow slot with the landscape's shadow color.
   */
  override fun onAfterSetup() {
    val chestData = spine.stateData
    chestData.addEvent("scene/digs/chest", 557, "chest_find")
    chestData.addEvent("scene/digs/chest", 900, "chest_key")
    chestData.addEvent("scene/digs/chest", 927, "chest_open")
    chestData.addEvent("scene/digs/chest", 1417, "chest_close")
    chestData.addEvent("scene/digs/chest", 1457, "chest_hide")
    val skullData = spine.stateData
    skullData.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
    skullData.addEvent("scene/digs/dino_scull", 790, "snd")
    spine.stateData

    spine.setSlotColorTransform("Shadow", ColorTransformUtil.fromColor(villageLandscape.getShadowColor()))
  }

  override fun onLandscapeLoaded(landscapeInfo: LandscapeInfo) {
    // The cast throws if the stored value is not a JSON object, and first throws if no level has
    // the stored value; assigning bone then runs its setter, which writes the same JSON back.
    val boneJson = landscapeInfo.getJson("bone") as JsonObject?
    if (boneJson != null) {
      val x = JsonUtil.getFloat(boneJson, "x")
      val levelIndex = LevelId.entries.first { it.value == JsonUtil.getString(boneJson, "level") }
      this.bone = BoneLocation(x, levelIndex)
    }
  }

  /**
   * Restores the mouth, picks the attachment from mouthItem, then sets the skin for the current
   * season.
   */
  override fun onShown() {
    mouthVisible = true
    when (mouthItem) {
      MouthItem.BONE -> spine.setAttachment("mouth", "bone_1")
      MouthItem.SAUSAGE -> spine.setAttachment("mouth", "sosiska")
      else -> spine.setAttachment("mouth", "")
    }
    updateSkin()
  }

  /**
   * Adds the dog's idle, sit and pose-change clips to the base set; names already present merge,
   * since the result is a set.
   */
  override fun getWalkAnimations(): Set<String> {
    return setOf(*super.getWalkAnimations().toTypedArray(), *arrayOf(
        "idle/sniffing",
        "sit/scratching_behind_the_ear",
        "idle/barks",
        "idle/shakes_off",
        "pose_change/stand_to_sit",
        "pose_change/sit_to_lie",
        "idle/digs_active",
        "idle/digs",
        "sit/howls",
        "idle/be_friends",
        "pose_change/sit_to_stand"
    ))
  }

  /**
   * Only the season id "winter" gives the snow skin; every other id gets the summer one.
   */
  private fun updateSkin() {
    if (landscape.context.seasonModel.seasonId == "winter") {
      spine.skeleton.skin = "dirt/snow"
    } else {
      spine.skeleton.skin = "dirt/summer"
    }
  }

  override fun getAnimationSpeed(name: String, ph: Float): Float {
    // Every curve below reads the clamped phase, except turn_walking_start, which uses ph as
    // given.
    val phNorm = ph.coerceIn(0f, 1f)
    when (name) {
      "jump/default" -> {
        // The first 4/11 of the phase runs at runSpeed and the rest at walkSpeed, scaled by track
        // 0's time scale: at scale 1, phase 0.3 gives 600 and 0.5 gives 130. checkNotNull throws
        // if track 0 has no entry.
        val timeScale = checkNotNull(trackEntries[0]).getTimeScale()
        return timeScale * if (phNorm < 4f / 11f) runSpeed else walkSpeed
      }
      "entrance_script/walking",
      "entrance_script/start_run",
      "entrance_script/run",
      "entrance_script/end_run" -> return 40f
      "entrance_script/turn_walking_start" -> return 40f * (1f - ph)
      "walk/start" -> {
        val v1 = 0f
        val v2 = walkSpeed
        // Speed grows with the fourth root of the phase: phase 0.0625 gives 0.5 × 130 = 65.
        return v1 + (v2 - v1) * Math.pow(phNorm.toDouble(), 0.25).toFloat()
      }
      "walk/stay" -> return 0f
      "walk/end" -> {
        val v1 = walkSpeed
        val v2 = 0f
        // Holds full walk speed for the first 27/28 of the phase, then blends toward 0 over the
        // last 1/28.
        if (phNorm < 27f / 28f) return v1
        val p = Interpolation.progress(phNorm, 27f / 28f, 1f)
        return v1 + (v2 - v1) * p
      }
      "run/end" -> {
        // Before 5/6 the speed blends from run to walk by progress over 0..11/36; from 5/6 it
        // blends from walk to 0.
        if (phNorm < 5f / 6f) {
          val p = Interpolation.progress(phNorm, 0f, 11f / 36f)
          val v1 = runSpeed
          val v2 = walkSpeed
          return v1 + (v2 - v1) * p
        } else {
          val p = Interpolation.progress(phNorm, 5f / 6f, 1f)
          val v2 = walkSpeed
          return v2 + (0f - v2) * p
        }
      }

    }
    return super.getAnimationSpeed(name, ph)
  }

  override fun getAnimationDuration2(animName: String): Float {
    if (animName == "walk/end") {
      // d0 is the walk-speed stretch up to 27/28, and g comes from Interpolation.area over the
      // final ramp; if the skeleton has no walk/end, the left and then the right variant is used
      // instead.
      val d0 = 27f / 28f * walkSpeed
      val g = Interpolation.area(Vector2(27f / 28f, walkSpeed), Vector2(1f, 0f))
      val d = d0 + g
      val duration = computeInertiaDistance(
          if (spine.state.hasAnimation(animName)) animName else if (spine.state.hasAnimation("walk/end_left")) "walk/end_left" else "walk/end_right",
          walkSpeed * speed,
          d / walkSpeed
      )
      return duration / 1.4f
    } else if (animName == "run/end") {
      // The three terms follow run/end's speed curve: the ramp over 0..11/36, walk speed for 19/36
      // (from 11/36 to 30/36), and the ramp over the last 6/36, so the spans add up to the whole
      // phase.
      val d = Interpolation.area(Vector2(0f, runSpeed), Vector2(11f / 36f, walkSpeed)) +
          19f / 36f * walkSpeed +
          Interpolation.area(Vector2(5f / 6f, walkSpeed), Vector2(1f, 0f))
      return computeInertiaDistance(animName, runSpeed, d / runSpeed)
    }
    return super.getAnimationDuration2(animName)
  }

  /**
   * Acts only on track 0 starts that are not overlays, and not when the started entry is the
   * current track 0 entry while track 2 is still playing.
   */
  override fun onTrackStart(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
    val script = scriptOrNull ?: return
    if (trackIndex != 0) return
    if (entry == trackEntries[0] && script.queue.isPlaying(2)) return
    if (data.isOverlay) return
    // Listeners on tracks 2 and 1 are removed before new entries are queued, so the completion
    // listener set in applyWalkTracks cannot fire for an entry that is being replaced.
    trackEntries[2]?.removeListener()
    trackEntries[1]?.removeListener()
    // While barking, the tail is always tail_happy at time scale 1; otherwise one of three is
    // picked, and tail_happy then gets a time scale from 0.4 to 0.6. The scale is applied only in
    // the idle branch.
    val tail = if (headBarks) Pair("idle/tracks/tail_happy", 1f) else listOf(
        Pair("idle/tracks/tail_1", 1f),
        Pair("idle/tracks/tail_2", 1f),
        Pair("idle/tracks/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
    ).random(Random)
    // This head choice is played only by the start/end branch; the walk and run branches pick
    // their own head clips.
    val head = when {
      this.attention > 0.5f -> Pair("idle/tracks/head_stick", true)
      this.headBarks -> listOf("idle/tracks/head_2" to false, "idle/tracks/head_barks" to false, "idle/tracks/head_breath" to false).random(Random)
      else -> listOf("${script.actor.baseAnimationName}/tracks/default_head" to false, "idle/tracks/head_barks" to false).random(Random)
    }
    // a mix duration that is not finite falls back to a fixed one
    when {
      setOf("run/run_walk", "walk/default", "walk/stay").contains(trackNames[0]) -> applyWalkTracks(data.mixDuration)
      setOf("run/walk_run", "run/default").contains(trackNames[0]) -> applyRunTracks(data.mixDuration)
      // run/walk_run and run/run_walk are matched by the two branches above, so this branch acts
      // only on the start and end clips.
      setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk").contains(trackNames[0]) -> {
        if (this.attention > 0.5f) {
          script.queue.play(2, AnimationData(head.first, head.second, false, data.reverse, 0f, data.mixDuration))
        }
      }
      // Clips under "idle/new" skip this branch and fall through to else. The time scale is set
      // after play, so it reaches the new track 1 entry.
      trackNames[0].startsWith("idle/") && !trackNames[0].startsWith("idle/new") -> {
        script.queue.play(1, AnimationData(tail.first, true, false, data.reverse, 0f, data.mixDuration))
        script.queue.stop(2, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.3f)
        trackEntries[1]?.setTimeScale(tail.second)
      }
      // A jump drops the tail and plays a fixed head clip on track 2.
      trackNames[0] == "jump/default" -> {
        script.queue.stop(1, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.2f)
        script.queue.play(2, AnimationData("jump/default_head_stick", false, false))
      }
      // Turns clear both overlay tracks, with a 0.35 fallback when the mix duration is not finite.
      trackNames[0].startsWith("walk/turn") -> {
        script.queue.stop(1, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
        script.queue.stop(2, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
      }
      trackNames[0] == "run/turn" -> {
        script.queue.stop(1, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
        script.queue.stop(2, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
      }
      else -> {
        script.queue.stop(2, if (abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
      }
    }
  }

  private val scriptOrNull: ScriptSpineActor?
    get() = this.script as? ScriptSpineActor

  /**
   * The head clip plays only if slowSpeed is strictly greater than one cycle of it at walkSpeed ×
   * its action speed (for example, a 2-unit clip at rate 1 needs more than 2); otherwise track 2
   * stops. The tail always stops.
   */
  private fun applyRunTracks(mixDuration: Float) {
    val script = scriptOrNull ?: return
    val head = when {
      this.attention > 0.5f -> Pair("idle/tracks/head_stick", true)
      this.headBarks -> headTracks.random(Random) to false
      else -> listOf("${script.actor.baseAnimationName}/tracks/default_head" to false, "idle/tracks/head_barks" to false).random(Random)
    }
    val slowSpeed = script.getSlowSpeed()
    val playbackRate = script.walkSpeed * script.getActionSpeed(2, head.first)
    if ((slowSpeed > spine.state.getAnimationDuration(head.first) / playbackRate) and animationsEnabled) {
      script.queue.play(2, AnimationData(head.first, head.second, false, false, 0f, mixDuration))
    } else {
      script.queue.stop(2, if (abs(mixDuration) <= Float.MAX_VALUE) mixDuration else 0.1f)
    }
    script.queue.stop(1, 0.1f)
  }

  /**
   * Unlike applyRunTracks, this accepts a tie (>=), and when the test fails it leaves track 2 as
   * it is instead of stopping it, so the re-queue loop just ends.
   */
  private fun applyWalkTracks(mixDuration: Float = Float.NaN) {
    val script = scriptOrNull ?: return
    val head = when {
      this.attention > 0.5f -> Pair("idle/tracks/head_stick", true)
      this.headBarks -> headTracks.random(Random) to false
      else -> walkTracks.random(Random) to false
    }
    val slowSpeed = script.getSlowSpeed()
    val playbackRate = script.walkSpeed * script.getActionSpeed(2, head.first)
    if ((slowSpeed >= spine.state.getAnimationDuration(head.first) / playbackRate) and animationsEnabled) {
      val entry = script.queue.play(2, AnimationData(head.first, head.second, false, false, 0f, mixDuration))
      // Each completed cycle of this entry calls applyWalkTracks again and picks a new random head
      // track. That call passes no mix duration, so the NaN default reaches play().
      entry?.setListener { _, type, _, _ ->
        when (type) {
          SpineTrackEntry.COMPLETE -> applyWalkTracks()
        }
      }
    }
    script.queue.stop(1, 0.1f)
  }

  /**
   * Runs the scene script once loadAsync completes.
   */
  fun subscribeScripts() {
    loadAsync {
      runScript(DogSceneScript())
    }
  }

  /**
   * Does nothing while actors are paused in the config; otherwise the play script enters the scene
   * and advances.
   */
  override fun start() {
    if (AppConfig.actorsDisabled) return
    startScript(DogPlayScript { it.enterScene(); it.advance() })
  }

  override fun runTest() {
    runScript(DogTestbedScript())
  }

  /** The dog has walked out of the viewport: its script picks where it comes back. */
  override fun exited() {
    // Only a DogBase script is told the dog left; other scripts get nothing beyond the base
    // handling.
    super.exited()
    (script as? DogBase)?.onLeave()
  }

  // The spellings the dog's scripts and scenes use.
  @JvmName("putMouthItem") fun setMouthItem(item: MouthItem) { mouthItem = item }
  @JvmName("mouthItemOf") fun getMouthItem() = mouthItem
  @JvmName("putMouthVisible") fun setMouthVisible(visible: Boolean) { mouthVisible = visible }
  @JvmName("putBone") fun setBone(location: BoneLocation?) { bone = location }
  fun getBoneLocation() = bone
  @JvmName("putAnimationsEnabled") fun setAnimationsEnabled(enabled: Boolean) { animationsEnabled = enabled }
  @JvmName("putTimeStamp") fun setTimeStamp(time: Long) { timeStamp = time }
  @JvmName("timeStampOf") fun getTimeStamp() = timeStamp
  /** The dog is on its way to or in a scene. */
  fun isBusy() = hasActivity()
  /**
   * getArea and getSurfaceType both return levelId; getViewportWorldXRange and getWalkRange both
   * return getCornerPosition().
   */
  fun getArea() = levelId
  fun setZone(zone: LevelId) { levelId = zone }
  fun getViewportWorldXRange() = getCornerPosition()
  fun getSurfaceType() = levelId
  fun getWalkRange() = getCornerPosition()

  /** The dog can be met at [target]: it is in no scene and the target lies on its level (or on none). */
  fun isReachable(target: SceneRoot): Boolean = !hasActivity() && (target.levelId == LevelId.NONE || target.levelId == levelId)

  // The dog's own spellings of members of its bases, its scripts and the config.
  private val landscapeInfo get() = landscape.info
  /**
   * Used by getAnimationDuration2 to scale walkSpeed for walk/end.
   */
  private val speed get() = speedOrDefault
  @JvmName("setMovingFn") private fun setMoving(value: Boolean) { moving = value }
  private fun startScript(script: scripting.Script) = runScript(script)
  /**
   * Reads the current value of the actorsPaused setting.
   */
  private val AppConfig.actorsDisabled get() = actorsPaused.value
  private fun ScriptSpineActor.processRequest(request: String) = onActivity(request)
  private fun ScriptSpineActor.getSlowSpeed() = actor.slowSpeed
  private val ScriptSpineActor.walkSpeed get() = actor.walkSpeed
  private fun ScriptSpineActor.getActionSpeed(track: Int, name: String) = getAnimationSpeed(track, name)
  private fun SpineAnimator.play(track: Int, data: AnimationData) = setAnimation(track, data)

  companion object {
    // Sound names for digging: digs otherwise, dig in winter, served by soundNames and
    // winterSoundNames.
    val digs = AnimationNames.numbered("village/dog_dig_", 6, 1)

    val dig = AnimationNames.numbered("village/dog_dig_winter_", 6, 1)

    /** The dog's dig sounds, in winter and otherwise. */
    fun winterSoundNames() = dig
    fun soundNames() = digs

    val sitIdle = AnimationNames.numbered("sit/idle_", 5, 1)
    val lieDown = AnimationNames.numbered("lie/on_paws/idle_", 4, 1)

    // Head clips that applyWalkTracks picks at random when attention is 0.5 or less and the dog is
    // not barking.
    private val walkTracks = arrayOf(
        "walk/tracks/11_track",
        "walk/tracks/12_track",
        "walk/tracks/21_track",
        "walk/tracks/22_track",
        "walk/tracks/31_track",
        "walk/tracks/32_track",
        "walk/tracks/41_track",
        "walk/tracks/42_track",
        "walk/tracks/51_track",
        "walk/tracks/61_track",
        "walk/tracks/62_track",
        "walk/tracks/71_track",
        "walk/tracks/72_track",
        "walk/tracks/81_track",
        "walk/tracks/82_track",
        "walk/tracks/83_track",
        "walk/tracks/91_track",
        "walk/tracks/92_track",
        "walk/tracks/93_track"
    )

    // The head clips used while barking, by both applyRunTracks and applyWalkTracks.
    private val headTracks = arrayOf(
        "idle/tracks/head_2",
        "idle/tracks/head_barks",
        "idle/tracks/head_breath"
    )
  }

  /**
   * onShown maps BONE and SAUSAGE to mouth attachments and anything else to the remaining case.
   */
  enum class MouthItem() {
    NONE,
    BONE,
    SAUSAGE
  }
}
