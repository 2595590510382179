/*
 * Runs a two-actor patty-cake game between a GrandpaActor and a grandma Actor. prepare picks the
 * facing and the zone, and the two Person roles read them in their init blocks to place both
 * actors at one spot, so prepare has to run before either role is built. Each role's script waits
 * while both actors are still in the patty_cake activity, then plays its own ending and finishes.
 * Each round, thinkingA and thinkingB queue mirrored clap sequences joined by SyncAction, and both
 * bump one shared step counter that also sets the clap speed.
 */
package app.cats

import script.Action
import util.ItemUtil
import util.RandomUtil
import util.WeightedRandom
import script.ScriptWrapper as RootAction
import app.scene.walk.WalkMap
import app.actor.AnimationData
import app.actor.SpineActor
import app.grandma.scripts.Actor
import app.grandma.scripts.GrandmaScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import movement.ScriptAction
import movement.StopScript as FinishAction
import movement.SyncAction
import village.Person
import village.SceneRootImpl
import village.ScriptSpineActor
import yo.nativeland.village.map.VillageLevel
import kotlin.math.floor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

class PattyCakeScene(
    val grandpa: GrandpaActor,
    val grandma: Actor
) : VillageBaseScene(grandpa, grandma) {

    /**
     * Used both as the activity id checked by hasScene and sceneName and as the path prefix of
     * every patty-cake animation.
     */
    val animPrefix = "patty_cake"
    /**
     * Stays at 2 until prepare runs. GrandmaRole derives her facing and her side of the x axis
     * from it.
     */
    var grandpaDirection = 2
        private set
    private var place = WalkMap.Zone.ROAD
    /**
     * nextInt(5, 20) yields 5 to 19. Any round whose roundIndex is at or above this plays the
     * ending sequence instead of a clap.
     */
    private val targetRound = Random.nextInt(5, 20)
    /**
     * True with chance 0.7. It picks the confused and consolation variants, and whether grandma
     * dances (laughs) or grandpa plays a joy animation (not laughs) when the scene ends.
     */
    val laughs = Random.nextDouble() < 0.7

    /**
     * Zones other than ROAD and TREE fall back to the ROAD spot id.
     */
    private fun placeSpotId(): Int = when (place) {
        WalkMap.Zone.ROAD -> 0
        WalkMap.Zone.TREE -> 51
        else -> 0
    }

    // Clapping speeds up as the rounds go on
    private fun scale(): Float = (floor(stepCount() / 2f) / targetRound + 1) * 1.5f

    companion object

    /**
     * Both roles call this in init, so it sees whatever place holds at that moment.
     */
    fun location(): VillageLevel = contextBinder.findLevel(place)

    fun prepare() {
        // grandpaDirection is 1 or 2 with equal chance. place picks ROAD at weight 0.5 against TREE
        // at 0.4.
        val r = Random.nextBoolean()
        if (r) {
            grandpaDirection = 1
        } else {
            grandpaDirection = 2
        }
        place = WeightedRandom(arrayOf(0.5f to WalkMap.Zone.ROAD, 0.4f to WalkMap.Zone.TREE)).next()
    }

    /**
     * Stands facing grandpa, 83 units off on the side given by the sign of grandpaDirection, while
     * grandpa stays at x 0.
     */
    inner class GrandmaRole: Person() {
        init {
            setDirection(ItemUtil.mirror(grandpaDirection))
            setSpotId(placeSpotId())
            setWorldX(ItemUtil.sign(grandpaDirection) * 83f)
            // setSpotId must run first, since spotId picks the nav point whose y is subtracted.
            // Grandpa uses the same formula, so both share one depth.
            setWorldZ(location().worldZ() - arena.navGraph.getPoint(spotId).position.y + 1)
            setExclusive(true)
        }

        override fun createAction(): Action {
            return GrandmaPattyCakeState()
        }
    }

    /**
     * Puts grandpa's pseudoZ back to NaN, so a scene that finishes before the last round can't
     * leave the -1 or +1 offset the rounds set.
     */
    override fun onBeforeFinish() {
        grandpa.pseudoZ = Float.NaN
    }

    /**
     * The laughing run uses the plain names, the other run the "2" variants.
     */
    private fun confusedAnim(): String = if (laughs) "$animPrefix/confused" else "${animPrefix}/confused2"
    private fun consolationAnim(): String = if (laughs) "$animPrefix/consolation" else "${animPrefix}/consolation2"

    inner class GrandpaRole: Person() {
        init {
            setSpotId(placeSpotId())
            setDirection(grandpaDirection)
            setWorldX(0f)
            setWorldZ(location().worldZ() - arena.navGraph.getPoint(spotId).position.y + 1)
            setExclusive(true)
        }

        override fun createAction(): Action {
            return GrandpaPattyCakeState()
        }
    }

    private inner class GrandpaPattyCakeState:
        GrandpaBaseScene("grandpa-patty-cake") {
            /**
             * Names containing patty_cake return false, so this scene's own clips are never
             * skipped.
             */
            override fun shouldSkipAnimation(baseAnim: String): Boolean {
                if (baseAnim.contains("patty_cake")) {
                    // already managed patty cake animations
                    return false
                } else {
                    return super.shouldSkipAnimation(baseAnim)
                }
            }

            /**
             * While both actors stay in the activity, grandpa idles with a head scratch if
             * grandma's going activity is patty_cake. Otherwise he queues setInteraction for this
             * scene. Once either actor leaves, he plays his ending, starts a fresh enabled root
             * script as a child and queues FinishAction.
             */
            override fun onUpdate() {
                if (owner().hasScene(animPrefix) && grandma.hasScene(animPrefix)) {
                    if (grandma.sceneName() == animPrefix) {
                        addPlayAnimationBlendless("mini_scene/scratch_head")
                    } else {
                        addCallbackNow {
                            setInteraction(this@PattyCakeScene)
                        }
                    }
                } else {
                    if (!laughs) {
                        val joy = RandomUtil.pick(GrandpaActor.joyAnimations())
                        addPlayAnimationBlendless(joy)
                    }

                    val root = SceneRootImpl().also { it.setEnabled(true) }
                    startChild(RootAction(root))
                    enqueueCommand(FinishAction())
                }
            }

            override fun onStop() {
                owner().leaveScene()
            }
        }

    private inner class GrandmaPattyCakeState:
        GrandmaScript("grandma-patty-cake") {
            /**
             * Patty-cake, dance and idle names return false here, unlike the grandpa side, which
             * filters only patty_cake.
             */
            override fun isBaseAnimAllowed(baseAnim: String): Boolean {
                if (baseAnim.contains("patty_cake") || baseAnim.contains("dance") || baseAnim.contains("idle")) {
                    // already managed patty cake animations
                    return false
                } else {
                    return super.isBaseAnimAllowed(baseAnim)
                }
            }

            /**
             * Mirrors grandpa's onUpdate, but she does nothing while grandpa's going activity
             * differs, and she dances only when laughs is true.
             */
            override fun onUpdate() {
                if (owner().hasScene(animPrefix) && grandpa.hasScene(animPrefix)) {
                    if (grandpa.sceneName() == animPrefix) {
                        addPlayAnimationBlendless("idle/0")
                    }
                } else {
                    if (laughs) {
                        addPlayAnimationBlendless("dance/happy/start")
                        addPlayAnimationBlendless("dance/happy/default")
                        addPlayAnimationBlendless("dance/happy/end")
                    }

                    val root = SceneRootImpl().also { it.setEnabled(true) }
                    startChild(RootAction(root))
                    enqueueCommand(FinishAction())
                }
            }

            override fun onFinish() {
                owner().leaveScene()
            }
        }

    /**
     * Every clap goes through ClapAnimation, so it picks up the speed scale and the clap sounds.
     */
    private fun queueAnim(v0: ScriptSpineActor, s: String) = v0.enqueueCommand(ClapAnimation(s))

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)

        // The same counter is bumped by thinkingB, so it advances by two per round.
        setStepCount(stepCount() + 1)

        if (roundIndex() == 0) {
            // Grandpa's depth is set 1 below grandma's z while they are attached at offset -75, 0
            // during the rounds.
            s.actor.pseudoZ = scriptB.actor.worldZ - 1
            s.addPlayAnimationBlendless("${animPrefix}/start")
            grandma.attachActor(grandpa, -75f, 0f)
        } else if (roundIndex() >= targetRound) {
            // thinkingB enqueues SyncAction at the same two points, which keeps both ending sequences
            // in step. The counts on both sides must stay equal.
            s.enqueueCommand(SyncAction())
            queueAnim(s, confusedAnim())
            s.addCallbackNow {
                // After detaching, the depth flips to 1 above grandma's z, for example z 10 gives
                // pseudoZ 11.
                grandma.detachActor(grandpa)
                s.actor.pseudoZ = scriptB.actor.worldZ + 1
            }
            s.enqueueCommand(SyncAction())
            // Only the non-laughing consolation uses GrandpaWinAnimation, whose event moves
            // grandpa back to 1 below grandma's z.
            if (!laughs) {
                s.enqueueCommand(GrandpaWinAnimation(consolationAnim()))
            } else {
                s.addPlayAnimationBlendless(consolationAnim())
            }
            s.addCallbackNow {
                s.actor.pseudoZ = Float.NaN
            }
            s.addCallbackNow {
                s.actor.reset()
                s.extractAI()
            }

        } else {
            s.enqueueCommand(SyncAction())
            queueAnim(s, "$animPrefix/default")
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaScript)

        setStepCount(stepCount() + 1)

        // Grandma's first round has no SyncAction and no attach, matching thinkingA's first round,
        // so the sync counts stay equal.
        if (roundIndex() == 0) {
            s.addPlayAnimationBlendless("${animPrefix}/start")
        } else if (roundIndex() >= targetRound) {
            s.enqueueCommand(SyncAction())
            queueAnim(s, confusedAnim())
            // The laughter clip sits between the two SyncActions and adds none, so the counts
            // still match thinkingA.
            if (laughs) {
                s.addPlayAnimationBlendless("${animPrefix}/laughter")
            }
            s.enqueueCommand(SyncAction())
            s.addPlayAnimationBlendless(consolationAnim())
            s.addCallbackNow {
                s.actor.reset()
                s.extractAI()
            }
        } else {
            s.enqueueCommand(SyncAction())
            queueAnim(s, "$animPrefix/default")
        }
    }

    /**
     * Plays one clip on track 0 and listens for the after_candy_pass event. If start returns null,
     * no listener is set and the depth stays at +1.
     */
    private inner class GrandpaWinAnimation(private val animName: String): ScriptAction() {
        override fun name(): String {
            return "grandpaWin"
        }

        override fun doTick(f: Float) {
            tickTrack(0, f)
        }

        override fun doStart() {
            val trackEntry = script().queue.start(0, AnimationData(animName, false))
            trackEntry?.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT) {
                    when (eventName) {
                        "after_candy_pass" -> {
                            script!!.actor.pseudoZ = scriptB.actor.worldZ - 1
                        }
                        else -> {
                            // nothing
                        }
                    }
                }
            }
        }
    }

    private inner class ClapAnimation(private val animName: String): ScriptAction() {
        override fun name(): String {
            return "clap"
        }

        override fun doTick(f: Float) {
            tickTrack(0, f)
        }

        override fun doStart() {
            // scale() is read when the clip starts. With targetRound 10 and stepCount 10, it gives
            // (floor(5) / 10 + 1) * 1.5 = 2.25, against 1.5 at stepCount 0.
            val trackEntry = script().queue.start(0, AnimationData(
                animName,
                false,
                scaleX = scale(),
            ))
            trackEntry?.setListener { _, type, _, eventName ->
                if (type == SpineTrackEntry.EVENT) {
                    // nextInt(1, 10) yields 1 to 9, so clap events play clap1 to clap9 and
                    // clap_double events play clapd1 to clapd9. Other events stay silent.
                    val soundIndex = Random.nextInt(1, 10)
                    val soundString = when (eventName) {
                        "clap" -> "clap$soundIndex"
                        "clap_double" -> "clapd$soundIndex"
                        else -> null
                    }
                    if (soundString != null) {
                        script().sensor.play(soundString)
                    }
                }
            }
        }
    }
}

private fun ItemUtil.mirror(direction: Int): Int = opposite(direction)

private fun ScriptSpineActor.owner(): SpineActor = actor

private fun SpineActor.hasScene(id: String): Boolean = isActivity(id)

/**
 * goingActivity can be null, and a null never equals animPrefix in the onUpdate checks.
 */
private fun SpineActor.sceneName(): String? = goingActivity

private fun SpineActor.leaveScene() = finishActivity()

private fun SpineActor.reset() = resetActor()

private fun GrandpaActor.Companion.joyAnimations(): Array<String> = getJoyAnimations()
