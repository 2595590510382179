/*
 * Builds grandpa as a Spine actor: it sets up his skeleton, skins and speeds, adds named events to
 * his animations, and picks skins and transition animations as he turns. Scripts reach him in two
 * ways. start() loads him and then runs a GrandpaActions wander. Other scripts go through
 * runScriptAfterLoad, which waits for the load, resets him and queues the script on fresh
 * GrandpaActions. When a script ends without being cancelled, doScriptFinish starts a new wander.
 * HomeEntryScript walks him into the house and keeps the door's and the pig's tracks in step with
 * his own through trackPairs.
 */
package app.grandpa

import app.actor.SpineActor
import character.BaseActor
import script.DelayActions
import color.createColorTransform
import config.AppConfig
import app.entries.EntryInfo
import app.grandma.scripts.Actor as GrandmaActor
import app.grandma.scripts.GrandmaScript
import app.scene.paths.GrandpaState
import app.scene.paths.ScenePaths
import app.landscape.LandscapeView
import math.MathUtil
import geom.Vector2
import hash.NameHash
import pig.Pig
import app.region.Culture
import app.region.getCulture
import app.script.ScriptedAction
import util.RandomUtil
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import village.ScriptSpineActor
import rs.lib.mp.pixi.Rectangle
import activity.ActivityPlanner
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import time.Clock

class GrandpaActor(landscapeView: LandscapeView) : BaseActor(landscapeView) {
    /**
     * The position in getSkinList that debug taps cycle through; onTap wraps it to the list size.
     */
    private var skinIndex = 0
    /**
     * Read only in the last branch of updateSkin, for non-West cultures outside winter and outside
     * an active period, where it comes before holiday and normal.
     */
    private var skinOverride: String? = null
    val state = GrandpaState(landscapeView)
    /**
     * Returned by getCurrentScale; getAnimationLength uses it as the x of the point it measures
     * from (maxSpeed, 0).
     */
    private var currentScale = 0.0f
    /**
     * 16 / 120 ≈ 0.133, returned by getBaseSpeed.
     */
    private val baseSpeed: Float = 16.0f / 120.0f
    /**
     * 72 / 120 = 0.6, returned by getMaxSpeed and used as the x of the reference point in
     * getAnimationLength.
     */
    private val maxSpeed: Float = 72.0f / 120f

    init {
        name = "grandpa"
        setSkeletonName("grandpa")
        setAtlasName("grandpa")
        setAttachmentNames(arrayOf("grandpa.skel", "fisherman.skel"))
        setSkinValues(mapOf(
            "grandpa" to 1,
            "fisherman" to 2,
        ))
        setInitialAnimation("walk/0")
        setFlipValue(1)
        // 30 / 38.4 = 0.78125.
        setScale(30f / 38.4f)
        primaryAnimation = "rain"
        skinNames = arrayOf("normal", "holiday", "american")
        hatSlots = arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil")
        stopRate = 54.687496f
        idleSpeed = 17.187498f
        slowSpeed = 15.624999f
        defaultSpeed = 1.3f
    }

    /**
     * West cultures get five skins, starting with "american". Others get six, including "holiday"
     * and "normal". Only the debug tap handler uses this list.
     */
    private fun getSkinList(): List<String> {
        return if (landscape.context.getCulture().getType() === Culture.Type.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    private fun hasSpecialContext(): Boolean {
        return context.special.isActive()
    }

    private fun onTap(event: RsMotionEvent) {
        // Taps do nothing unless the arena is in debug mode.
        if (!arena.isDebug) return
        skinIndex++
        val list = getSkinList()
        // The modulo uses the current list size, so the index stays in range even if the culture
        // changed between taps. For example, index 4 in a five-skin list becomes 5 and then 0.
        skinIndex %= list.size
        spine.skeleton.setSkin(list[skinIndex])
        // Resets the skeleton to its setup pose right after the skin changes, so the new skin's
        // attachments show at once.
        spine.skeleton.setToSetupPose()
    }

    /**
     * Adds one to the count for this entry's kind; a kind seen for the first time starts from 0
     * and becomes 1.
     */
    private fun countEntry(map: MutableMap<Int, Int>, it: EntryInfo) {
        val n = it.getKind()
        map[n] = (map[it.getKind()] ?: 0) + 1
    }

    private fun addDiggingHoleEvents() {
        val data = spine.stateData

        // Two events on "diging/hole_shovel", at 30 and 60.
        data.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        data.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun addDigHoleEvents() {
        val data = spine.stateData

        // Each value is the start of one cycle. The tick goes 20 after it and the ground drop 50
        // after it, so start 70 gives events at 90 and 120: 18 events over 9 cycles.
        val frames = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        val tick = 20
        val drop = 50

        for (i in frames) {
            data.addEvent("diging/dig_hole", i + tick, "snd_spade_tick")
            data.addEvent("diging/dig_hole", i + drop, "snd_ground_drop")
        }
    }

    private fun addDigEvents() {
        val data = spine.stateData
        val tick = 20
        val drop = 50

        // The same +20 and +50 offsets as the dig_hole cycles, applied once, to the start of
        // "diging/dig".
        data.addEvent("diging/dig", tick, "snd_spade_tick")
        data.addEvent("diging/dig", drop, "snd_ground_drop")
    }

    private fun addFishingEvents() {
        // Sets the skeleton name to "fisherman" while the fishing events are added, then back to
        // "grandpa" at the end. Because of this, setupSkeleton calls it after the grandpa-only
        // events.
        setSkeleton("fisherman")
        val data = spine.stateData
        data.addEvent("fishing_start", 378, "float")
        data.addEvent("fishing_success", 189, "water_catch")
        data.addEvent("fishing_success", 200, "snd")
        data.addEvent("fishing_success", 290, "bucket")
        data.addEvent("fishing_success", 390, "float")

        data.addEvent("fishing_fail", 185, "water_catch")
        data.addEvent("fishing_fail", 370, "throw")
        data.addEvent("fishing_fail", 395, "ground_touch")
        data.addEvent("fishing_fail", 488, "float")

        data.addEvent("fishing_fail_cola", 188, "water_catch")
        data.addEvent("fishing_fail_cola", 370, "drinking_cola")
        data.addEvent("fishing_fail_cola", 424, "throw")
        data.addEvent("fishing_fail_cola", 438, "ground_touch")
        data.addEvent("fishing_fail_cola", 525, "float")
        // Puts the name back before setupSkeleton goes on to the winter fishing and skating
        // events.
        setSkeleton("grandpa")
    }

    // Debug bar above the head: a black frame holding a white "mood_indicator" bar
    private fun createMoodIndicator() {
        val frame = Quad()
        frame.width = 100f
        frame.height = 5f
        frame.x = -50f

        // Sits above the actor at 1.3 times the hit rectangle's height; a height of 100 gives y =
        // -130, and with no hitRect it sits at 0.
        frame.y = (hitRect?.getHeight() ?: 0f) * -1.3f

        val channel = (255 * 0f).toInt()
        // Packs the same channel value into the three colour bytes. With channel 0 the frame is
        // black (0x000000).
        frame.color = min(channel, 255) or ((min(channel, 255) shl 16) or (min(channel, 255) shl 8))
        arena.getContainer().addChild(frame)

        val bar = Quad()
        bar.name = "mood_indicator"
        bar.width = frame.width
        bar.height = frame.height
        bar.x = 0f
        bar.y = 0f
        bar.color = 0xffffff
        // As a child of the frame, the bar at (0, 0) with the frame's size covers the frame
        // exactly.
        frame.addChild(bar)
        isVisible = false
    }

    private fun addPattyCakeEvents() {
        val data = spine.stateData
        // The default round alternates "clap" and "clap_double" from 5 to 92; the confused round
        // below has an irregular pattern.
        data.addEvent("patty_cake/default", 5, "clap")
        data.addEvent("patty_cake/default", 22, "clap_double")
        data.addEvent("patty_cake/default", 40, "clap")
        data.addEvent("patty_cake/default", 56, "clap_double")
        data.addEvent("patty_cake/default", 72, "clap")
        data.addEvent("patty_cake/default", 92, "clap_double")

        data.addEvent("patty_cake/confused", 20, "clap_double")
        data.addEvent("patty_cake/confused", 34, "clap")
        data.addEvent("patty_cake/confused", 50, "clap_double")
        data.addEvent("patty_cake/confused", 61, "clap_double")
        data.addEvent("patty_cake/confused", 72, "clap")
        data.addEvent("patty_cake/confused", 95, "clap")
        data.addEvent("patty_cake/confused", 111, "clap")

        // A single event at 300, named "after_candy_pass", on the consolation animation.
        data.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addSkatingEvents() {
        val data = spine.stateData

        // The skating animations mix "snd" events with "turn" events; "lastochka" also uses
        // "snd_long".
        data.addEvent("skates/start", 112, "snd")

        data.addEvent("skates/skating", 0, "snd")
        data.addEvent("skates/skating", 35, "snd")
        data.addEvent("skates/skating", 60, "snd")
        data.addEvent("skates/skating", 97, "snd")
        data.addEvent("skates/skating", 123, "snd")
        data.addEvent("skates/skating", 130, "turn")
        data.addEvent("skates/skating", 178, "snd")
        data.addEvent("skates/skating", 202, "snd")
        data.addEvent("skates/skating", 238, "snd")
        data.addEvent("skates/skating", 267, "turn")
        data.addEvent("skates/skating", 281, "snd")

        data.addEvent("skates/skating2", 5, "snd")
        data.addEvent("skates/skating2", 37, "snd")
        data.addEvent("skates/skating2", 64, "snd")
        data.addEvent("skates/skating2", 96, "snd")
        data.addEvent("skates/skating2", 125, "snd")
        data.addEvent("skates/skating2", 131, "turn")
        data.addEvent("skates/skating2", 150, "snd")
        data.addEvent("skates/skating2", 178, "snd")
        data.addEvent("skates/skating2", 203, "snd")
        data.addEvent("skates/skating2", 240, "snd")
        data.addEvent("skates/skating2", 267, "snd")
        data.addEvent("skates/skating2", 276, "turn")

        data.addEvent("skates/lastochka", 5, "snd")
        data.addEvent("skates/lastochka", 43, "snd_long")
        data.addEvent("skates/lastochka", 135, "turn")
        data.addEvent("skates/lastochka", 150, "snd_long")
        data.addEvent("skates/lastochka", 260, "snd")
        data.addEvent("skates/lastochka", 274, "turn")

        data.addEvent("skates/toe_loop", 5, "snd")
        data.addEvent("skates/toe_loop", 60, "snd")
        data.addEvent("skates/toe_loop", 90, "turn")
        data.addEvent("skates/toe_loop", 102, "snd")
        data.addEvent("skates/toe_loop", 134, "snd")
        data.addEvent("skates/toe_loop", 155, "snd")
        data.addEvent("skates/toe_loop", 194, "snd")
        data.addEvent("skates/toe_loop", 220, "snd")
        data.addEvent("skates/toe_loop", 231, "turn")
        data.addEvent("skates/toe_loop", 245, "snd")

        data.addEvent("skates/finish", 0, "snd")
        data.addEvent("skates/finish", 12, "turn")
    }

    private fun addThrowOutShovelEvents() {
        val data = spine.stateData

        // Two spade ticks, at 19 and 46, on the shovel throw-out.
        data.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        data.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addWellEvents() {
        val data = spine.stateData

        // The calls are grouped by event name rather than by time, so times across groups
        // interleave: put_buckets at 50 comes before rotate_well_handle at 77.
        data.addEvent("well/take_water2", 50, "put_buckets")
        data.addEvent("well/take_water2", 231, "put_buckets")
        data.addEvent("well/take_water2", 330, "put_buckets")
        data.addEvent("well/take_water2", 556, "put_buckets")

        data.addEvent("well/take_water2", 77, "rotate_well_handle")
        data.addEvent("well/take_water2", 115, "rotate_well_handle")
        data.addEvent("well/take_water2", 378, "rotate_well_handle")
        data.addEvent("well/take_water2", 406, "rotate_well_handle")
        data.addEvent("well/take_water2", 449, "rotate_well_handle")
        data.addEvent("well/take_water2", 670, "rotate_well_handle")

        data.addEvent("well/take_water2", 280, "pour_water")
        data.addEvent("well/take_water2", 609, "pour_water")

        // Alternate steps at 2 and 18 for the walk with an empty bucket.
        data.addEvent("well/walk_empty_bucket", 2, "step_left")
        data.addEvent("well/walk_empty_bucket", 18, "step_right")
    }

    private fun addWinterFishingEvents() {
        val data = spine.stateData
        // The success animation has water_catch at 64, then sounds at 65 and 120, then the bucket
        // at 175.
        data.addEvent("winter_fishing/success", 65, "snd")
        data.addEvent("winter_fishing/success", 64, "water_catch")
        data.addEvent("winter_fishing/success", 120, "snd")
        data.addEvent("winter_fishing/success", 175, "bucket")

        data.addEvent("winter_fishing/fail", 64, "water_catch")
        data.addEvent("winter_fishing/fail_cola", 64, "water_catch")
        data.addEvent("winter_fishing/fail_cola", 190, "drinking_cola")
        data.addEvent("winter_fishing/fail_cola", 279, "throw")
    }

    override fun getBaseSpeed(): Float {
        return baseSpeed
    }

    override fun getCurrentScale(): Float {
        return currentScale
    }

    fun isChickenLoaded(): Boolean {
        // Always false while the special context is active, whether or not a chicken exists.
        if (hasSpecialContext()) return false
        val container = arena.getContainer()
        val hash = NameHash.of("chicken")
        // Takes the first child of the arena container whose name hash matches "chicken". The
        // result is false if there is none or if it is not a SpineActor.
        val item = container.children.firstOrNull { it.nameHash == hash }
        val chicken = item as? SpineActor
        if (chicken == null) return false
        return chicken.spine.isLoaded
    }

    override fun getMaxSpeed(): Float {
        return maxSpeed
    }

    /**
     * Handles only two cases. At angle 90, a target of 45 or 135 gives "90_to_45" plus the side
     * suffix. At 270, a target of 225 or 315 gives "from_90_to_from_45" plus the suffix. Every
     * other pair returns null.
     */
    fun getTransitionName(i: Int): String? {
        val s = SpineActor.sideSuffix(getSide(getDirectionIndex()))
        val i0 = getAngle()
        if (i0 == 90) {
            if (i == 45 || i == 135) {
                return "90_to_45$s"
            }
        }
        else if (i0 == 270) {
            if (i == 225 || i == 315) {
                return "from_90_to_from_45$s"
            }
        }
        return null
    }

    override fun getAnimationOffset(animName: String): Vector2? {
        // Only the text after the first "/" is matched; a name without "/" is matched whole.
        val name = animName.substringAfter("/")
        // For example, "rotation_walk/0_to_45_left" becomes "0_to_45_left", which gives (26, 9).
        // "a/b/c" becomes "b/c", which matches nothing and gives null.
        when (name) {
            "0_to_45_left" -> {
                return Vector2(26f, 9f)
            }
            "0_to_45_right" -> {
                 return Vector2(15f, 7f)
            }
            "45_to_90_left" -> {
                return Vector2(-5f, 10f)
            }
            "45_to_90_right" -> {
                 return Vector2(-2f, 4f)
            }
            "from_45_to_0_left" -> {
                 return Vector2(40f, -4f)
            }
            "from_45_to_0_right" -> {
                 return Vector2(4f, -8f)
            }
            "45_to_0_left" -> {
                 return Vector2(20f, 5f)
            }
            "45_to_0_right" -> {
                 return Vector2(37f, 2f)
            }
            "from_45_to_from_90_left" -> {
                 return Vector2(4f, -9f)
            }
            "from_45_to_from_90_right" -> {
                 return Vector2(8f, -9f)
            }
            "from_90_to_from_45_left" -> {
                 return Vector2(4f, -13f)
            }
            "from_90_to_from_45_right" -> {
                 return Vector2(-5f, -9f)
            }
            "0_to_90_left" -> {
                 return Vector2(30f, 5f)
            }
            "0_to_90_right" -> {
                 return Vector2(4f, 4f)
            }
            "90_to_45_left" -> {
                return Vector2(6f, 6f)
            }
            "90_to_45_right" -> {
                 return Vector2(12f, 6f)
            }
            "0_to_from_45_left" -> {
                 return Vector2(25f, -2f)
            }
            "0_to_from_45_right" -> {
                 return Vector2(37f, -2f)
            }
            "0_to_from_90_left" -> {
                 return Vector2(5f, -5f)
            }
            "0_to_from_90_right" -> {
                 return Vector2(40f, -5f)
            }
        }
        return null
    }

    fun canPlayStoryScript(): Boolean {
        // A blocked actor, no script, or a script that is not a GrandpaBaseScene all give false.
        if (isScriptBlocked()) return false
        val script = script ?: return false
        val sc = script as? GrandpaBaseScene ?: return false

        if (sc is RoutineScript) {
            // A RoutineScript counts as free when its controller's current state is Idle, Wait or
            // Rest. If the controller has no current state, kClass is null and the check fails.
            if (listOf(RoutineScript.IdleState::class, RoutineScript.WaitState::class, RoutineScript.RestState::class).contains(sc.getController().kClass())) return true
        }

        val entryStates = listOf(HomeEntryScript::class, DelayActions.DefaultBehavior::class)
        // Otherwise a story may start only while the controller's current state is the home entry
        // or the default DelayActions behaviour.
        return entryStates.contains(sc.getController().kClass())
    }

    fun pickDominantScript(): GrandpaBaseScene {
        val map = mutableMapOf<Int, Int>()
        arena.getEntries().forEachItem { countEntry(map, it) }
        // Throws IllegalStateException when the arena has no entries.
        check(!map.isEmpty())
        // On a tie, maxBy keeps the first kind counted, because mutableMapOf keeps insertion
        // order. For example, kinds [25, 3, 25] give {25: 2, 3: 1}, so the result is
        // RoutineScript(1).
        val entry = map.maxBy { it.value }
        val idx = if (entry.key == 25) 1 else 0
        return if (idx == 1) RoutineScript(idx) else DefaultScript()
    }

    fun playNextRoutine() {
        // Does nothing while the actor is still loading.
        if (isLoading()) return
        val scene: GrandpaBaseScene?
        if (state.getLevel() == 0) {
            // The level-0 choice uses the value before the update below: a randomized value above
            // 0.5 picks routine 3, otherwise routine 0.
            val delta = MathUtil.randomize(state.getValue(), 0.1f, 0.0f)
            val idx: Int
            if (delta > 0.5f) {
                idx = 3
            }
            else {
                idx = 0
            }
            scene = RoutineScript(idx)
        } else {
            // Above level 0 the routine does not depend on the value: 5 in a special context,
            // otherwise 4.
            scene = if (landscape.context.special.isActive()) {
                RoutineScript(5)
            } else {
                RoutineScript(4)
            }
        }
        if (state.getLevel() == 0) {
            // Level 0 always resets the value to 0.05.
            state.setValue(0.05f)
        }
        else {
            // Other levels lose 0.1, with a floor of 0.05. For example, 0.3 becomes 0.2 and 0.12
            // becomes 0.05.
            state.setValue(Math.max(0.05f, state.getValue() - 0.1f))
        }
        playScript(scene)
    }

    fun playAnimation(animation: String, i: Int = 0) {
        // The variant defaults to 0. The script runs through runScriptAfterLoad, which replaces
        // whatever he is doing once he has loaded.
        val script = AnimationScript(animation)
        script.setVariant(i)
        playScript(script)
    }

    fun playRotation(i: Int = 0) {
        // Rotates against the shared GrandpaState rather than a copy.
        val script = RotationScript(state)
        script.setVariant(i)
        playScript(script)
    }

    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // After the second mow finish, the two diagonal walks get their own rotation. Any other
        // next animation falls through to the checks below.
        if (cur == "mow/mow_finish2") {
            if (next == "diagonal_walk_45") return arrayOf("rotation_walk/0_to_45")
            if (next == "diagonal_walk_from_45") return arrayOf("rotation_walk/0_to_back45")
        }

        if (cur == "swimming/get_out_of_water") {
            // Leaving the water leads only into "0", through walk/start. Every other next
            // animation gets null, not the superclass's choice.
            if (next == "0") return arrayOf("walk/start")
            return null
        }

        // This check must come before the excluded-animation one. getExcludedAnimations also
        // contains the home-out animations, which would otherwise get rotation transitions.
        if (cur in ScenePaths.getHomeOutAnimations()) {
            if (next == "0") return arrayOf("walk/start")
            return null
        }

        val s = SpineActor.sideSuffix(getSide(getDirectionIndex()))

        // From "0" or an excluded animation, each of the four turn targets maps to a side-suffixed
        // rotation; any other target falls back to the superclass.
        if (getExcludedAnimations().contains(cur) || cur == "0") {
            when (next) {
                "45" -> {
                    return arrayOf("0_to_45${s}")
                }
                "90" -> {
                    return arrayOf("0_to_90${s}")
                }
                "from_45" -> {
                    return arrayOf("0_to_from_45${s}")
                }
                "from_90" -> {
                    return arrayOf("0_to_from_90${s}")
                }
            }
            return super.getTransitionAnimations(cur, next)
        }

        return super.getTransitionAnimations(cur, next)
    }

    /** His way of moving now (walk motion, run speed, speed function, inertia); the result puts it back. */
    fun keepMotion(): () -> Unit {
        // The four values are read now, when keepMotion is called, so the returned function
        // restores this moment even after later changes.
        val base = baseAnimation
        val run = runSpeed
        val function = speedFunction
        val scale = speedScale
        return {
            baseAnimation = base
            runSpeed = run
            speedFunction = function
            speedScale = scale
        }
    }

    fun createAndRunScript(): GrandpaActions {
        // Cancels the running script before the new one starts, so the two never run together.
        resetAndStop()
        val script = GrandpaActions()
        runScript(script)
        return script
    }

    fun setSkinOverride(s: String?) {
        // Takes effect at the next updateSkin.
        skinOverride = s
    }

    /** Wears skin [skin] (e.g. a naked one) until set back to null. */
    fun setVariant(skin: String?) {
        presetSkin = skin
        // A null skin clears the preset but leaves skinName as it is until updateSkin picks a new
        // one.
        if (skin != null) skinName = skin
        // Before the load, only the fields change; the skin itself is applied by updateSkin.
        if (spine.isLoaded) updateSkin()
    }

    fun setCostume(skin: String?) = setVariant(skin)

    /** Plays [scene] to its end, then goes on with his own life. */
    fun addScript(scene: ScriptSpineActor) {
        runScriptAfterLoad(scene)
    }

    private fun playScript(scene: ScriptSpineActor) = addScript(scene)

    /** Runs the scripts of grandpa's part in a pair scene. */
    val partnerSlot = PartnerSlot()

    inner class PartnerSlot {
        // Like addScript, but passes the callback on to enqueue together with the script.
        fun run(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)? = null) {
            runScriptAfterLoad(script, callback)
        }
    }

    /** Picks grandpa's next activity. */
    val planner = ActivityPlanner(this)

    /** The script grandpa is on his way to, while he approaches its start. */
    private var current: Any? = null

    fun setCurrentScript(script: Any?) {
        current = script
    }

    /** Where grandpa approaches the current script's start, else null. */
    var walkTarget: Any? = null
        /**
         * Only setTarget and clearTarget write it.
         */
        private set

    fun setTarget(target: Any?) {
        walkTarget = target
    }

    fun clearTarget() {
        walkTarget = null
    }

    /** Grandpa is in an activity (a pair scene) or on his way to one. */
    fun isInteracting(): Boolean = hasActivity()

    /**
     * A global flag, so it has the same value for every actor.
     */
    fun isPaused(): Boolean = AppConfig.actorsPaused.value

    /** Winter, when he may take the pig sledding. */
    fun isWinterSled(): Boolean = landscape.context.season.id == "winter"

    /** The scene grandpa plays with the pig in winter. */
    fun getPigActor(): GrandpaBaseScene = PigSleddingScene()

    override fun runTest() {
        runScript(GrandpaTestbedScene(state))
    }

    /** A script that ended on its own gives way to his own life again. */
    override fun doScriptFinish(script: Script) {
        super.doScriptFinish(script)
        // A cancelled script does not start a wander. The null check leaves alone any script that
        // has already taken the finished one's place, and a disposed actor starts nothing.
        if (!script.isCancelled && this.script == null && !isDisposed) createAndRunScript().restartWander()
    }

    override fun createBehavior(): DelayActions.Behavior {
        // Each call returns a new HomeEntryScript bound to this actor.
        return HomeEntryScript(this)
    }

    override fun setupSkeleton() {
        // The run block only scopes its own data variable; the events still go to the same
        // stateData as the ones below.
        run {
            val data = spine.stateData
            data.addEvent("woodcutter/choop_wood", 160, "snd")
            data.addEvent("woodcutter/choop_wood_fail", 99, "snd")
            data.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")

            data.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
            data.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
            data.addEvent("apple/shake_apple_tree", 16, "snd")
            data.addEvent("apple/shake_apple_tree", 39, "snd")
            data.addEvent("apple/shake_apple_tree", 62, "snd")
            data.addEvent("apple/shake_apple_tree", 82, "snd")
            data.addEvent("apple/shake_apple_tree_mega", 30, "snd")

            data.addEvent("dog/whistle", 15, "snd")
            data.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
            data.addEvent("duck/krya_krya", 30, "snd")

            addPattyCakeEvents()
            addDigEvents()
            addDigHoleEvents()
            addThrowOutShovelEvents()
            addDiggingHoleEvents()
            addWellEvents()
        }

        val data = spine.stateData
        data.addEvent("schaman/dance", 64, "snd")
        data.addEvent("ski/push2", 0, "snd")
        data.addEvent("ski/push2", 48, "snd")
        data.addEvent("ski/walk2", 0, "snd")
        data.addEvent("ski/walk2", 25, "snd")
        data.addEvent("ski/walk", 0, "snd")
        data.addEvent("ski/walk", 25, "snd")

        // Fishing comes before winter fishing and skating because it switches the skeleton name
        // and then restores "grandpa".
        addFishingEvents()
        addWinterFishingEvents()
        addSkatingEvents()

        // "holiday" is only the starting skin; updateSkin later replaces it.
        spine.skeleton.setSkin("holiday")
        spine.setSlotColorTransform("hat", createColorTransform(0f))
        spine.setSlotColorTransform("hat_1", createColorTransform(0f))
        spine.setSlotColorTransform("wite", createColorTransform(0f))
        spine.setAttachmentColor("fx_0003_glare_1", arena.getGlareColor())
        updateBounds()
        // The trace shows only when the landscape attribute is exactly true; a missing or
        // non-Boolean value hides it.
        arena.setTraceVisible(this, landscape.info.attributes["show_actor_trace"] == true)
    }

    override fun updateSkin() {
        val weather = landscape.context.getCulture().getType()
        // A preset skin from setVariant wins: skinName already holds it, so every branch below is
        // skipped.
        if (presetSkin == null) {
            val season = landscape.context.getCalendar().getSeason()
            if (season == "winter") {
                skinName = if (weather == Culture.Type.WEST) "winter_american" else "winter"
            }
            else if (context.getPeriod().isStarted() && !context.getPeriod().isFinished()) {
                // NAKED_FLOWER_SKINS has one entry, so the pick is always "naked_flowers".
                skinName = RandomUtil.pick(NAKED_FLOWER_SKINS)
            }
            else {
                // West always gets "american" here and ignores skinOverride. Elsewhere the
                // override comes first, then "holiday" on a holiday, otherwise "normal".
                skinName = if (weather == Culture.Type.WEST) "american" else skinOverride ?: if (context.getCalendar().isHoliday()) "holiday" else "normal"
            }
        }
        skinArray[0] = ""
        // Throws IllegalStateException if skinName is still null at this point.
        spine.skeleton.setSkin(checkNotNull(skinName))
        spine.skeleton.setToSetupPose()
        // Applying the skin is the step that ends loading.
        if (isLoading()) finishLoading()
    }

    override fun getAnimationLength(animName: String): Float {
        // Matches "end" anywhere in the name, not just as a suffix.
        if (animName.contains("end")) {
            // The distance from (currentScale, speed) to (maxSpeed, 0). With both at 0 this is
            // √(0.6²) = 0.6.
            val speed = MathUtil.distance(Vector2(getCurrentScale(), getSpeed()), Vector2(getMaxSpeed(), 0f))
            val full = if (spine.state.hasAnimation(animName)) animName else getFullAnimationName(activity + "_end")
            val full2 = if (spine.state.hasAnimation(full)) full else getFullAnimationName("end_left")
            // The fallbacks run in order: the name itself, then activity + "_end", then
            // "end_left", then "end_right". The last one is used without checking that it exists.
            val full3 = if (spine.state.hasAnimation(full2)) full2 else getFullAnimationName("end_right")
            // The duration is computed from the scaled speed and that distance, then multiplied by
            // 4.
            return getAnimationDuration2(full3, getSpeed() * getSpeedScale(), speed) * 4f
        }
        return super.getAnimationLength(animName)
    }

    override fun resetState() {
        state.reset()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is attached only while the actor is on stage and is removed with it.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    override fun getExcludedAnimations(): Set<String> {
        // Adds the home-out animations and five fixed names to the superclass's set.
        // getTransitionAnimations treats every one of them like "0".
        return super.getExcludedAnimations() + ScenePaths.getHomeOutAnimations() + setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
    }

    override fun getHomeOutSequence(i: Int): Pair<String, String> {
        // Mood 1 and mood 2 get their own home-out; any other mood gets the plain one. If the
        // skeleton lacks the chosen animation, "home_out" is used instead.
        var str: String = when (state.getMood()) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }
        if (!spine.state.hasAnimation(str)) str = "home_out"

        var doorAnimation: String = "open_home_out"
        // The door variant follows the choice only when it equals the first or second entry of
        // ScenePaths.getHomeOutAnimations(). A house without that variant falls back to
        // "open_home_out".
        if (str == ScenePaths.getHomeOutAnimations()[0]) doorAnimation = "open_home_out_happy"
        else if (str == ScenePaths.getHomeOutAnimations()[1]) doorAnimation = "open_home_out_sad"

        if (!(arena.getHouse().hasAnimation(doorAnimation))) doorAnimation = "open_home_out"
        return Pair(str, doorAnimation)
    }

    override fun start() {
        // The mood indicator is built only in debug mode and never in test mode, before loading
        // starts.
        if (AppConfig.debugMode && !AppConfig.testMode) {
            createMoodIndicator()
        }
        loadAsync {
            val script = GrandpaActions()
            runScript(script)
            script.restartWander()
        }
    }

    fun isScriptBlocked(): Boolean {
        // While loading, he never counts as blocked.
        if (isLoading()) return false
        // Having no script counts as blocked, and so does a ScriptedAction that is done.
        val script = script ?: return true
        return script is ScriptedAction && script.isDone
    }

    fun runScriptAfterLoad(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)? = null) {
        // The actor is attached before loading. After load, the actor is reset, the script
        // queued on fresh actions.
        script.setActor(this)
        loadAsync {
            // Reset happens inside the load callback, so the current script keeps running until
            // the load is done.
            resetAndStop()
            val actions: DelayActions = GrandpaActions()
            runScript(actions)
            actions.enqueue(script, callback)
        }
    }

    class HomeEntryScript(private val grandpa: GrandpaActor) : DelayActions.Behavior() {
        /** The door's and the pig's tracks follow grandpa's track they are paired with. */
        private val trackPairs = mutableListOf<Pair<SpineTrackEntry, SpineTrackEntry>>()

        /** Goes straight in: the plain home-in, no scene variant. */
        private var immediate = false

        /** The (grandpa, door) pair a scene gives for going in, else null. */
        private var animations: Pair<String, String>? = null

        fun setImmediate(immediate: Boolean) {
            this.immediate = immediate
        }

        fun setAutoStart(autoStart: Boolean) = setImmediate(autoStart)

        fun setAnimations(animations: Pair<String, String>) {
            this.animations = animations
        }

        /**
         * Setting immediate turns scenes off, so play falls back to mode 0.
         */
        override fun canPlayScene(): Boolean = !immediate

        override fun getDefaultSequence(): Pair<String, String>? = animations

        private class PanTask(private val position: Vector2) : GrandmaScript("pan") {
            override fun onStart() {
                // Waits 4100 ms, then stops grandma and moves her to 5 right of and 1 in front of
                // the given position, before the pan animation plays.
                pause(4100L)
                addCallbackNow {
                grandma.stop()
                grandma.setWorldPositionXZ(Vector2(position.getData()[0] + 5.0f, position.getData()[1] + 1.0f))
                }
                playAnimation("door_open/pan")
                onScriptFinished()
            }
        }

        private fun hidePig(pig: Pig) {
            // Called when the pig's door animation completes.
            pig.isVisible = false
        }

        private fun getHomeInSequence(mode: Int): Pair<String, String> {
            val state = grandpa.spine.state

            // The scene variants are tried only while his spine is not loaded. Otherwise, or when
            // the animation is missing, the direct or plain home-in is used.
            if (!grandpa.isSpineLoaded()) {
                when (mode) {
                    3 -> {
                        // Modes 3 and 2 share "home_in/scene_pig2" and differ only in the door
                        // animation. For example, mode 2 gives ("home_in/scene_pig2",
                        // "open_scene_pig2").
                        if (state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_with_pan")
                        }
                    }

                    2 -> {
                        if (state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_scene_pig2")
                        }
                    }

                    1 -> {
                        if (state.hasAnimation("home_in/scene")) {
                            return Pair("home_in/scene", "open_home_in_scene")
                        }
                    }
                }
            }

            val animation = if (state.hasAnimation("home_in/direct")) {
                "home_in/direct"
            } else {
                "home_in"
            }
            return Pair(animation, "open_home_in")
        }

        // Mode 1..3 picks a home-in scene: 2 lets the pig out of the door, 3 runs the pan scene
        override fun play() {
            grandpa.setDirection(1)
            val arena = grandpa.arena
            // nextInt(4) gives 0 to 3. A random scene is chosen only when scenes are allowed, the
            // spine is not loaded and there is no trackAngle; otherwise the mode is 0.
            val mode = if (canPlayScene() && !grandpa.isSpineLoaded() && grandpa.trackAngle == null) Random.Default.nextInt(4) else 0
            val housePos = checkNotNull(arena.getHouse().getActor()).getWorldPositionXZ()
            // The track angle's sequence comes first, then the pair from setAnimations, then the
            // one chosen by mode.
            val sa = grandpa.trackAngle?.getSequence()
                ?: getDefaultSequence()
                ?: getHomeInSequence(mode)
            // Mode 1 lasts 3, modes 2 and 3 last 286 / 30 ≈ 9.53, and everything else lasts 1,
            // unless the track angle gives a duration.
            val duration = grandpa.trackAngle?.getDuration() ?: when (mode) {
                1 -> 3f
                2 -> 286 / 30f
                3 -> 286 / 30f
                else -> 1f
            }
            setDuration(duration)
            val animator = getActions().getAnimator()
            // Grandpa's track is not looped and the door runs at the actions' time scale. A pair
            // is recorded only when both tracks exist.
            val playedStart = animator.setAnimation(0, sa.first, false)
            val doorTrack = arena.getHouse().playAnimation(sa.second, getActions().getTimeScale())
            if (playedStart != null && doorTrack != null) {
                trackPairs.add(Pair(playedStart, doorTrack))
            }
            when (mode) {
                2 -> {
                    val pig = arena.getPig()
                    pig.isVisible = true
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    // The pig starts at grandpa's x and y, at the house's depth plus 1.
                    pig.worldX = grandpa.worldX
                    pig.worldY = grandpa.worldY
                    pig.worldZ = housePos.getData()[1] + 1f
                    pig.spine.setPlaying(true)
                    val rnd = Random.Default
                    // nextInt(3, 6) gives 3, 4 or 5, so the sound is one of pig3.ogg to pig5.ogg.
                    val sound = "pig${rnd.nextInt(3, 6)}.ogg"
                    val soundPlayer = getActions().getSoundPlayer()
                    // 120000 / 30 = 4000 ms delay before the sound.
                    soundPlayer.play((120000 / 30f).toLong(), sound)
                    val pigDoor = listOf("scene/open_door", "scene/open_door2").random(rnd)
                    val pigDoor2 = pig.spine.setAnimation(0, pigDoor, false)
                    // Runs at grandpa's time scale, and its time is also slaved to his track
                    // through trackPairs.
                    pigDoor2.setTimeScale(getActions().getTimeScale())
                    pigDoor2.runOnComplete { hidePig(pig) }
                    if (playedStart != null) {
                        trackPairs.add(Pair(playedStart, pigDoor2))
                    }
                    // A zero-time update applies the new animation's first pose right away.
                    pig.spine.update(0f)
                }

                3 -> {
                    val grandma = arena.getGrandma()
                    grandma.setDirection(2)
                    // Grandma turns to direction 2 and runs the pan task at the house's position.
                    grandma.runScript(PanTask(housePos))
                }
            }

            val house = arena.getHouse()
            house.setAnimation("idle", 1f, true)
        }

        override fun update(dt: Float) {
            // Copying before super.update keeps the door and pig on grandpa's time every frame,
            // whatever their own time scales are.
            trackPairs.forEach { it.second.trackTime = it.first.trackTime }
            super.update(dt)
        }
    }

    companion object {
        /**
         * Used by updateSkin during an active period.
         */
        private val NAKED_FLOWER_SKINS = arrayOf("naked_flowers")
        private val SEASON_SKINS = arrayOf("sport2", "sport", "winter", "winter2", "american", "rain")
        private val JOY_ANIMATIONS = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        fun getJoyAnimations(): Array<String> {
            // Returns the same array instance, not a copy.
            return JOY_ANIMATIONS
        }
    }
}

/** Grandpa's own life (GrandpaWanderScript), under the name this file gives it. */
private typealias GrandpaActions = GrandpaWanderScript

// The spellings this file uses for members of other classes.
private val AppConfig.debugMode: Boolean get() = debug
private val AppConfig.testMode: Boolean get() = isTestMode
private fun Rectangle.getHeight() = height
/**
 * Gives SpineActor.getSideSuffix the name this file calls it by.
 */
private fun SpineActor.Companion.sideSuffix(side: Int) = getSideSuffix(side)
private fun SpineActor.setScale(scale: Float) { this.scale = scale }
private fun SpineActor.getAngle() = currentAngle
// Ends the running script and stops him where he is; an activity the arena set for the next
// script stays.
private fun SpineActor.resetAndStop() {
    // The script is cancelled before the stop. The activity the arena set for the next script is
    // left untouched.
    script?.cancel()
    stop()
}
private fun BaseActor.setSkeleton(name: String?) { skeleton = name }
private fun ScriptSpineActor.getController() = controller
/**
 * Null when the controller has no current state.
 */
private fun ScriptSpineActor.Controller.kClass() = current?.let { it::class }
private fun ScriptSpineActor.setActor(actor: SpineActor) { host = actor }
private fun ScriptSpineActor.pause(ms: Long) = addDelay(ms)
private fun ScriptSpineActor.playAnimation(name: String) = addPlayAnimation(name)
private fun ScriptSpineActor.getAnimator() = queue
private fun ScriptSpineActor.getTimeScale() = params.timeScale()
private fun ScriptSpineActor.getSoundPlayer() = sensor
/**
 * Plays the sound later by posting the call on Clock.timer with delayMs.
 */
private fun ScriptSpineActor.Sensor.play(delayMs: Long, name: String) = Clock.timer.post({ play(name) }, delayMs)
private fun Vector2.getData() = toArray()

/** Queues [script] and then [callback] on it. */
private fun DelayActions.enqueue(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)?) {
    // The script is queued first; the callback is added after it, and only when it is not null.
    enqueueCommand(script)
    if (callback != null) addCallbackNow { callback(script) }
}
