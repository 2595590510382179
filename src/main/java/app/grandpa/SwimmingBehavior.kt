/*
 * Runs grandpa's summer swim: onStart builds two splash actors, hides him at the house exit and
 * queues one of three ways into the water, each ending in a jump. Each updateAnimation call then
 * queues a full dive-and-swim round until waitCounter reaches zero, after which the come-ashore
 * sequence walks him to node 2 and hands over to the home entry script. The inner actions share
 * the splash actors, distanceX and targetX, move the actor by hand in world x, and finish when
 * their track-0 clip completes or a target is passed.
 */
package app.grandpa

import app.actor.AnimationData
import app.actor.SpineActor
import character.BaseActor
import script.Action
import village.SpineAnimator
import village.SceneRoot
import movement.AnimationAction
import movement.ScriptAction
import movement.DelayAction
import movement.StopScript
import movement.LoopAction
import movement.MoveBehavior
import movement.TimedAction
import movement.WaitAction
import controller.DoorController
import navigation.NavGraph
import rs.lib.mp.spine.SpineObject
import village.ScriptSpineActor
import village.VillageArena
import sound.SoundManager
import geom.Vector2
import sound.SoundHandle
import kotlin.random.Random
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry

class SwimmingBehavior() : GrandpaBaseScene("grandpa_swimming") {
    /**
     * Number of swim rounds before coming ashore: 5 to 9, since the upper bound is exclusive.
     */
    private var waitCounter: Int = Random.nextInt(5, 10)
    /**
     * When set, it replaces the move animation and is the only name that computeSwimSpeed gives a
     * speed to.
     */
    private var overrideAnim: String? = null
    override fun isAvailable(): Boolean {
        // Refused while anything listens for "rain" on the runner, and outside the summer locale.
        return !runner.hasListeners("rain") && locale == "summer"
    }

    override fun onStart() {
        getMover().setMode(SpineActor.InertiaMode.INERTIA)
        // His strokes move him by the actor's speed scale, 0 until a scene sets it.
        getAnimator().setScaleFactor(1f)
        // Load splash actors
        splash = createSplash("splash")
        // splash, splashLoop and splashSound are lateinit and assigned in onStart, so the Jump,
        // Swim, Dive and Surface actions must run after it.
        splashLoop = createSplash("splash_loop")

        // Set walking speed function
        getAnimator().setSpeedProvider(::computeSwimSpeed)
        // Starts hidden 2 units further in z than node 2, the house exit; HomeRunOutAction later
        // places him exactly on it.
        val swimmingExit = getLocations().getLocation(2).getPosition()
        getActor().setWorldX(swimmingExit.getCoords()[0])
        getActor().setWorldZ(swimmingExit.getCoords()[1] + 2f)
        getActor().setVisible(false)

        splashSound = getWorld().getSounds().getSound("village/village_splash.ogg")
        getGrandpa().setVariant(
            GrandpaBaseScene.getVariants().random(Random)
        )
        // Three entries: already at node 1, he is placed at node 18 offset (0, 40) directly;
        // otherwise 70% run out of the house toward node 18 offset (-50, 40), and 30% walk out to
        // offset (50, 40) and test the water first.
        if (isAtLocation(1)) {
            placeAt(18, 0f, 40f)
            setRandomDelay(2)
        } else if (Random.nextFloat() < 0.7f) {
            // computeSwimSpeed reads this run speed back for run clips.
            getAnimator().setRunSpeed(8f)
            val e = Vector2(-50f, 40f)
            // The run entry is queued as StopScript, WaitAction, the house run-out, the run clip
            // and the move, in that order.
            queueAction(StopScript())

            queueAction(WaitAction())
            queueAction(HomeRunOutAction())
            queueAction(AnimationAction("run"))
            queueAction(
                MoveBehavior(
                    18,
                    e
                )
            )
            addFinishListener {
                log("after run")
            }
        } else {
            exitHome()

            // Stretches only when the sun is below 15 degrees and grandpa has no activity.
            if (landscapeView.context.light.sunElevation < EARLY_SUN_ELEVATION && !grandpa.hasActivity()) {
                queueAction(StretchAnimation())
            }
            queueAction(AnimationAction("walk"))
            queueAction(MoveBehavior(18, Vector2(50f, 40f)))
            queueAction(TryWaterAction())
        }

        // Every branch ends in the jump, which picks its clip by whether track 0 is a run.
        queueAction(JumpAction())
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Blend times keyed mostly on the next clip: float, swim and home_out clips cut in at
        // once, swim_start blends over 0.2 s, run over 0.3 s, and swim into idle over 0.5 s; all
        // other pairs use the base rule.
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next.startsWith("home_out")) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun updateAnimation() {
        // For example, waitCounter 5 gives five swim rounds, one per call, and then the
        // come-ashore sequence on the sixth call.
        if (waitCounter == 0) {
            queueComeAshoreSequence()
        } else {
            queueSwimSequence()
            waitCounter--
        }
    }

    override fun getMoveAnimation(speed: Float, reversed: Boolean): String {
        return overrideAnim ?: super.getMoveAnimation(speed, reversed)
    }

    override fun getWalkSpeed(): Float {
        return getDefaultWalkSpeed()
    }


    /** Looping splash that trails grandpa while he swims. */
    lateinit var splashLoop: SpineActor

    /** Sound played for the jumping splash effect. */
    private lateinit var splashSound: SoundHandle
    /**
     * Signed gap from grandpa to targetX when the current swim began; only its sign is used
     * afterwards.
     */
    private var distanceX: Float = 0f
    /**
     * Absolute world x at which the current SwimAction stops.
     */
    private var targetX: Float = 0f

    /** Splash shown when grandpa jumps, dives or surfaces. */
    lateinit var splash: SpineActor


    /** Randomized swim sequences interleaved with water activities. */
    private fun queueSwimSequence() {
        // Each round runs: delay of 3000 to 4999, surface, idle, swim to 550, dive, delay,
        // surface, idle, swim to 120, dive.
        queueAction(DelayAction(getRandom().nextLong(3000L, 5000L)))
        queueAction(SurfaceAction(2))

        queueAction(IdleSwimAction(getRandom().nextInt(1000, 5000)))
        // Targets are absolute, so 550 swims out to node 18's x + 859.37 and the later 120 comes
        // back to x + 187.5.
        queueAction(SwimAction(550))
        queueAction(DiveAction())
        queueAction(DelayAction(getRandom().nextLong(3000L, 5000L)))
        queueAction(SurfaceAction(1))
        queueAction(IdleSwimAction(getRandom().nextInt(1000, 5000)))
        queueAction(SwimAction(120))

        queueAction(DiveAction())
    }

    /** Swim back to the shore and prepare to exit the water. */
    private fun queueComeAshoreSequence() {
        queueAction(DelayAction(500L))

        queueAction(SurfaceAction(1))

        queueAction(ComeAshoreAction())
        // Moves to node 2, the house exit that onStart and HomeRunOutAction also use.
        queueAction(MoveBehavior(2, MoveBehavior.MoveType.MOVE))

        // The home entry runs before StopScript; LoopAction follows it.
        val exitAction = GrandpaActor.HomeEntryScript(getGrandpa())
        exitAction.setImmediate(true)
        queueAction(exitAction)
        queueAction(StopScript())
        queueAction(LoopAction())
    }

    /**
     * Plays the jump anim and spawns splash when he lands.
     * The animation is chosen depending on his last move.
     */
    inner class JumpAction : ScriptAction() {
        /**
         * The track entry that begin stores; checkNotNull throws if the animator returned none.
         */
        private lateinit var track: SpineTrackEntry
        private var splashFrame = 0
        private var splashPlayed = false
        override val name: String = "jump"

        override fun begin() {
            // After a run (the track 0 name starts with "run"), the run-jump clip plays with no
            // mix and the splash at frame 40; otherwise jump_water plays with the splash at frame
            // 70.
            track = checkNotNull(if (getAnimator().getAnimationNames()[0].startsWith("run")) {
                splashFrame = 40
                getSpineAnimator().setAnimation(
                    0, AnimationData(
                        "swimming/jump_after_run",
                        false,
                        mixDuration = 0f
                    )
                )
            } else {
                splashFrame = 70
                getSpineAnimator().play(
                    0,
                    "swimming/jump_water", false
                )
            })
        }

        override fun update(dt: Float) {
            val currentFrame = track.getCurrentFrame()
            // Feeds a zero velocity, scaled by the time scale, through the mover on every frame of
            // the jump.
            params.applyVelocity(Vector2(0f), params.timeScale(), dt)
            // Fires once, on the first frame past splashFrame: the splash goes 250 units ahead in
            // x at height 10 and plays once, together with the sound.
            if (!splashPlayed && currentFrame > splashFrame) {
                splashPlayed = true
                splash.setWorldX(getActor().getWorldX() + 250f)
                splash.setWorldY(10f)
                splash.setWorldZ(getActor().getWorldZ())
                splash.setVisible(true)
                splash.getSpine()
                    .setAnimation(0, "animation", false)

                getSoundPlayer().play(
                    splashSound
                )
            }
            if (track.isComplete()) {
                val currentX = getActor().getWorldX()
                // Grandpa's world x changes only once the clip completes, jumping ahead by this
                // fixed distance before the action ends.
                val jumpDistance = 234.37498f
                getActor().setWorldX(currentX + jumpDistance)
                finish()
            }
        }
    }

    inner class SwimAction(private val swimDistance: Int) : ScriptAction() {
        override val name: String = "swim"

        override fun begin() {
            val swimmingEnter = getLocations().getLocation(18).getPosition()

            // This is an absolute x target. For example, swimDistance 550 gives location 18's x +
            // 859.37; the sign of distanceX sets the direction.
            targetX = swimmingEnter.getCoords()[0] + swimDistance * 1.5624999f
            // For example, at x 100 with targetX 900 the gap is +800, so he swims toward larger x.
            distanceX = targetX - getActor().getWorldX()
            getSpineAnimator().play(
                0,
                "swimming/swim_start",
                true
            )
            getSpineAnimator().queue(
                0,
                "swimming/swim", true,
                true
            )
            splashLoop.getSpine()
                .setAnimation(0, "animation", true)
            splashLoop.setAlpha(0.5f)

            splashLoop.getSpine().setVisible(true)
            splashLoop.setVisible(true)
        }

        /**
         * Each frame he moves sign * dt * 78.125 * speedScale; with dt 0.02 and a scale of 1 that
         * is 1.5625 units.
         */
        override fun update(dt: Float) {

            // Swim towards the target while the splash loop trails behind.
            getActor().setWorldX(getActor()
                .getWorldX() + Math.signum(distanceX) * dt * 50f * 1.5624999f * getAnimator().getSpeedScale()
            )

            // The splash loop trails 54.69 units behind him, on the side he came from.
            splashLoop.setWorldX(getActor().getWorldX() - Math.signum(distanceX) * 35f * 1.5624999f)
            splashLoop.setWorldZ(getActor().getWorldZ())

            // Finishes on reaching or passing targetX; swimming right hides the loop, while
            // swimming left only makes it transparent.
            if (distanceX > 0) {
                if (getActor().getWorldX() >= targetX) {
                    finish()
                    splashLoop.setVisible(false)
                    return
                }
            } else if (distanceX < 0) {
                if (getActor().getWorldX() <= targetX) {
                    finish()
                    splashLoop.setAlpha(0f)
                    return
                }
            }
        }
    }

    /** Idles in the water for the given duration. */
    inner class IdleSwimAction(duration: Int) : TimedAction(duration) {
        override val name: String = "idleSwim"

        /**
         * Only starts the looping idle clip; this class has no update of its own.
         */
        override fun begin() {
            getSpineAnimator().play(
                0,
                "swimming/idle",
                true
            )

        }
    }

    inner class DiveAction : ScriptAction() {
        override val name: String = "dive"

        override fun begin() {
            getSpineAnimator().play(
                0,
                "swimming/dive", false
            )

            splash
                .setWorldX(getActor().getWorldX())
            splash
                .setWorldY(10f)
            splash
                .setWorldZ(getActor().getWorldZ() - 1f)
            // Clears the splash's track 0, then queues animation2 with a 0.6 s delay, so the
            // splash starts a little after the dive begins.
            splash.getSpine().getState().clearTrack(0)
            splash.getSpine().getState().addAnimation(0, "animation2", false, 0.6f)

        }

        override fun update(dt: Float) {
            // Keeps the swim splash loop transparent for the whole dive.
            splashLoop.setAlpha(0f)
            val e = getAnimator().getTrackEntries()[0]
            // Ends when track 0 has no entry or its clip has completed.
            if (e == null || e.isComplete()) finish()
        }
    }

    /** Floats up to the surface with a splash. */
    inner class SurfaceAction(private val swimState: Int) : ScriptAction() {

        override val name: String = "surface"

        override fun begin() {
            // swimState goes straight to setRandomDelay: 2 after a round's first dive, 1 after its
            // second and before coming ashore.
            setRandomDelay(swimState)
            getSpineAnimator().play(
                0,
                "swimming/float",
                false
            )

            splash
                .setWorldX(getActor().getWorldX())
            splash
                .setWorldY(10f)
            splash
                .setWorldZ(getActor().getWorldZ() - 1f)
            // Unlike DiveAction, the surfacing splash replaces track 0 and starts at once.
            splash.getSpine().getState().setAnimation(0, "animation2", false)

        }

        override fun update(dt: Float) {
            splashLoop.setAlpha(0f)
            val e = getAnimator().getTrackEntries()[0]
            if (e == null || e.isComplete()) finish()
        }
    }

    /** Runs grandpa out of the house. */
    inner class HomeRunOutAction : ScriptAction() {
        override val name: String = "homeRunOut"

        override fun begin() {
            setRandomDelay(2)
            val swimmingExit = getLocations().getLocation(2).getPosition()
            // He is placed exactly on node 2 at ground level and becomes visible only now.
            getActor().setWorldX(swimmingExit.getCoords()[0])
            getActor().setWorldY(0f)
            getActor().setWorldZ(swimmingExit.getCoords()[1])

            // While running out he draws above the nearest depth; finish resets pseudo-Z to
            // NaN.
            getActor().setPseudoZ(landscapeView.projection.nearZ() + 1f)
            getActor().setVisible(true)

            getSpineAnimator().play(
                0, "home_out/home_out_run", false
            )
            // The house plays its open clip for the run-out, then loops idle.
            getWorld().getHouse().play(
                "open_home_out_run",
                params.timeScale()
            )
            getWorld().getHouse().playNext(
                "idle",
                params.timeScale(), true
            )
        }

        override fun update(dt: Float) {
            val t = getAnimator().getTrackEntries()[0]
            if (t == null) {
                finish()
                return
            }
            // Full clip length; with a 2.0 s clip the action ends once trackTime passes 1.4 s, so
            // the following run starts during the last 0.6 s.
            val allTime = t.getTrackTime() + t.getTrackRemainingTime()
            if (!t.isComplete() && !(t.getTrackTime() > allTime - 0.6f)) return
            finish()
        }

        override fun finish() {
            super.finish()
            getActor().setPseudoZ(Float.NaN)
        }
    }

    /** Walks grandpa ashore and prepares him for the final exit script. */
    inner class ComeAshoreAction : ScriptAction() {
        override val name: String = "comeAshore"

        override fun begin() {
            val velocity = getMover().getVelocity()
            val zero = Vector2(0f)
            velocity.getCoords()[0] = zero.getCoords()[0]
            velocity.getCoords()[1] = zero.getCoords()[1]
            getSpineAnimator().play(
                0,
                "swimming/get_out_of_water", false
            )
            // The shake is queued on track 0 after the climb-out clip.
            getSpineAnimator().queue(
                0, "swimming/shake_after_water", false, true
            )
        }

        override fun update(dt: Float) {
            // Slides left at 33 * 1.5625, about 51.56 units per second, only while the climb-out
            // clip is current and not during the shake.
            if (getSkeleton().getState().getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                getActor().setWorldX(getActor()
                    .getWorldX() - dt * 33f * 1.5624999f)
            }
            val t = getAnimator().getTrackEntries()[0]
            if (t != null && t.isComplete()) finish()
        }
    }

    inner class TryWaterAction : ScriptAction() {
        override val name: String = "try_water"

        override fun begin() {
            // Even odds between the two water-testing clips.
            if (getRandom().nextBoolean()) {
                getSpineAnimator().play(0, "swimming/testing_water", false)
                return
            }
            getSpineAnimator().play(0, "swimming/testing_water2", false)
        }

        override fun update(dt: Float) {
            splashLoop.setAlpha(0f)
            val e = getAnimator().getTrackEntries()[0]
            if (e == null || e.isComplete()) finish()
        }
    }

    /** Grandpa stands at nav node [node]. */
    private fun isAtLocation(node: Int): Boolean = nav.getPoint(node).position.distance(worldPosition) < 1f

    /**
     * For overrideAnim, run clips get the run speed (8 after the run entry) and others get base
     * speed times speed scale; any other name returns NaN.
     */
    private fun computeSwimSpeed(name: String, f1: Float): Float {
        if (name == overrideAnim) {
            if (name.startsWith("run")) return getAnimator().getRunSpeed()
            return getAnimator().getBaseSpeed() * getAnimator().getSpeedScale()
        }
        return Float.NaN
    }

    /** A splash skeleton [name] beside grandpa, hidden until it plays. */
    private fun createSplash(name: String): SpineActor {
        // Each splash is its own SpineActor on the shared splash skeleton and atlas, added as a
        // sibling of grandpa's actor and loaded asynchronously.
        val splash = SpineActor(landscapeView)
        splash.name = name
        splash.skeletonName = "splash"
        splash.atlasName = "splash"
        splash.attachmentNames = arrayOf("$name.skel")
        actor.requireParent().addChild(splash)
        splash.loadAsync()
        return splash
    }

    companion object
}

/** Below this sun elevation (degrees) it is early morning. */
private const val EARLY_SUN_ELEVATION = 15f

// The spellings this file uses for members of other classes.
private fun ScriptSpineActor.queueAction(action: Action) = enqueueCommand(action)
private fun ScriptSpineActor.getActor(): SpineActor = actor
private fun ScriptSpineActor.getRandom(): Random = random
/**
 * The animator queue that the actions play their clips on.
 */
private fun ScriptSpineActor.getSpineAnimator(): SpineAnimator = queue
/** Grandpa, whose speeds and tracks the swim reads. */
private fun GrandpaBaseScene.getAnimator() = grandpa
private fun ScriptSpineActor.placeAt(node: Int, x: Float, z: Float) = moveToOffset(node, Vector2(x, z))
private fun ScriptSpineActor.addFinishListener(callback: (Action) -> Unit) = setCallback(callback)
private fun GrandpaBaseScene.exitHome() = enqueueCommand(BaseActor.HomeExitScript(grandpa))
private fun ScriptSpineActor.getDefaultWalkSpeed() = actor.walkSpeed * actor.defaultSpeed
private fun SpineAnimator.play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
private fun SpineAnimator.queue(track: Int, name: String, loop: Boolean, queued: Boolean) = addAnimation(track, name, loop, queued)
private fun GrandpaBaseScene.getGrandpa() = grandpa
private fun GrandpaBaseScene.Companion.getVariants() = nakedLayers
private fun ScriptSpineActor.getLocations(): NavGraph = nav
private fun NavGraph.getLocation(index: Int) = getPoint(index)
private fun NavGraph.Node.getPosition() = position
private fun ScriptSpineActor.getWorld(): VillageArena = landscapeContext
private fun VillageArena.getSounds() = audio
private fun SoundManager.getSound(name: String) = loadSound(name)
private fun DoorController.play(name: String, timeScale: Float) = playAnimation(name, timeScale)
private fun ScriptSpineActor.getMover() = params
private fun ScriptSpineActor.Params.setMode(mode: SpineActor.InertiaMode) { inertiaMode = mode }
private fun ScriptSpineActor.Params.getVelocity() = velocity
private fun ScriptSpineActor.getSoundPlayer() = sensor
private fun ScriptSpineActor.getSkeleton() = spineObject
private fun SpineActor.setSpeedProvider(provider: (String, Float) -> Float) = setSpeedFunction(provider)
private fun SpineActor.getAnimationNames() = trackNames
private fun SpineActor.setAlpha(alpha: Float) { this.alpha = alpha }
private fun SpineObject.setVisible(visible: Boolean) { isVisible = visible }
private fun Vector2.getCoords() = toArray()
