/*
 * Runs grandpa's winter ice-skating scene. startIntro preloads two skating sounds, sets his
 * costume, and then either places him in a mid-jump pose beside nav point 18 or queues his
 * approach followed by the start animation. Each call to queueStartActions queues one random
 * skating animation, or the finish-and-leave sequence once elapsedSeconds exceeds 180. Every
 * PlayAnimationAction plays on track 0 and turns Spine events into sounds from the shared
 * soundLibrary, which releaseSounds disposes.
 */
package app.grandpa

import sound.SoundHandle
import sound.SoundLibrary
import sound.SoundLibraryFactory
import config.AppConfig
import anim.AnimationNames
import util.RandomUtil
import kotlin.random.Random
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaIceSkatingScene : GrandpaBaseScene("grandpa_ice_skating") {
    companion object {
        /**
         * Five names are built from the prefix, starting at 1. The "snd" handler appends ".ogg" to
         * the chosen name.
         */
        val skateSoundNames: Array<String> = AnimationNames.create("village/skate_short_", 5, 1)
    }

    /**
     * Only "jump" changes startIntro. A null or any other value takes the walking path, so this
     * must be set before startIntro runs.
     */
    private var skateMode: String? = null
    /**
     * Starts at 0, so a first pick of index 0 is also rerolled.
     */
    private var lastSoundIndex: Int = 0

    private val skatingAnimations = arrayOf(
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka",
    )

    /**
     * The library is created lazily from the landscape context's audio on first use, and is shared
     * by all actions of this scene.
     */
    val soundLibrary: SoundLibrary by lazy {
        SoundLibraryFactory.create(landscapeContext.soundManager)
    }
    /**
     * Both sounds are assigned in startIntro. A "turn" or "snd_long" event before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var longSound: SoundHandle
    lateinit var turnSound: SoundHandle
    private var completed = false

    fun setSkateMode(mode: String?) {
        skateMode = mode
    }

    override val isAvailableInWinter: Boolean
        get() = !scene.isBlocked() && locale == "winter"

    override fun queueStartActions() {
        // The early return stops a skating animation from also being queued after the exit
        // sequence.
        if (completed || elapsedSeconds > 180f) {
            enqueueCommand(PlayAnimationAction("skates/finish"))
            enqueueCommand(MoveBehavior(2, MoveBehavior.MoveType.MOVE))
            enqueueCommand(IdleScript())
            enqueueCommand(createReturnScript())
            enqueueCommand(StopScript())
            return
        }
        val animation = RandomUtil.pick(skatingAnimations)
        enqueueCommand(PlayAnimationAction(animation))
    }

    override fun onBeforeStart(action: ScriptAction) {
        // Culling is re-enabled before each action. The animation paths turn it off again while
        // they play.
        spineObject.setUseCulling(true)
        super.onBeforeStart(action)
    }

    override fun releaseSounds() {
        soundLibrary.dispose()
    }

    override fun startIntro() {
        longSound = soundLibrary.createSound("village/skate_long.ogg")
        longSound.preload()
        turnSound = soundLibrary.createSound("village/skate_turn.ogg")
        turnSound.preload()

        grandpa.setCostume("sport2")
        // The jump path clears all tracks and puts the container 80 units along X and 50 along Z
        // from point 18. It then seeks lastochka to frame 220 at 30 fps (about 7.33 s).
        if (skateMode == "jump") {
            queue.clearTracks()
            val navigator = nav.findPoint(18).location

            container.setWorldX(navigator.coords[0] + 80f)
            container.setWorldZ(navigator.coords[1] + 50f)
            val animation = queue.setAnimation(
                0,
                "skates/lastochka",
                false,
            )
            spineObject.setUseCulling(false)
            setActorDirection(1)
            checkNotNull(animation).setTrackTime(220 / 30f)
        } else {
            // Flag 1 skips the walk and moves him straight to point 18. Otherwise he waits a
            // random delay and walks via point 3 to 18.
            if (hasFlag(1)) {
                teleportToPoint(18)
            } else {
                setRandomDelay()
                val moveType = MoveBehavior.MoveType.MOVE
                enqueueCommand(MoveBehavior(3, moveType))
                enqueueCommand(MoveBehavior(18, moveType))
            }
            enqueueCommand(PlayAnimationAction("skates/start"))
        }
    }

    /**
     * This is an inner class so it can reach the scene's queue, sounds and lastSoundIndex.
     */
    inner class PlayAnimationAction(
        private val animName: String,
    ) : ScriptAction() {
        /**
         * For example, "skates/toe_loop" gives the name "action(skates/toe_loop)".
         */
        private val description = "action($animName)"

        override val name: String
            get() = description

        override fun update(timeDelta: Float) {
            updateTrack(0, timeDelta)
        }

        override fun begin() {
            val animation = checkNotNull(
                queue.setAnimation(
                    0,
                    animName,
                    false,
                )
            )
            animation.setListener { _, type, _, name ->
                handleAnimationEvent(type, name)
            }
            // In debug builds the start animation begins 100/30 ≈ 3.33 s in.
            if (AppConfig.debug && animName == "skates/start") {
                animation.setTrackTime(100 / 30f)
            }
            spineObject.setUseCulling(false)
            setActorDirection(1)
        }

        private fun handleAnimationEvent(
            type: Int,
            name: String,
        ) {
            // Only events are handled; every other type is ignored.
            if (type != SpineTrackEntry.EVENT) return
            when (name) {
                "snd" -> {
                    val names = GrandpaIceSkatingScene.skateSoundNames
                    // A repeat is shifted by a random offset from 1 to size-1. With size 5 and
                    // index 2, offsets 1–4 give 3, 4, 0 or 1, never 2. This needs at least two
                    // names, because nextInt(0) throws.
                    var index = RandomUtil.pickIndex(names)
                    // Avoid playing the same sound twice in a row.
                    if (index == lastSoundIndex) {
                        index = (index + Random.nextInt(names.size - 1) + 1) % names.size
                    }
                    sensor.play(
                        soundLibrary.createSound(names[index] + ".ogg"),
                        volume = 1f,
                    )
                    lastSoundIndex = index
                }

                "turn" -> sensor.play(turnSound)
                "snd_long" -> sensor.play(longSound, volume = 1f)
            }
        }
    }
}

// The spellings this file uses for members written under other names.
private fun AnimationNames.create(prefix: String, count: Int, start: Int) = build(prefix, count, start)
private val village.VillageArena.soundManager get() = audio
private fun village.ScriptSpineActor.createReturnScript() = createWanderScript()
private fun village.ScriptSpineActor.teleportToPoint(node: Int) = moveToOffset(node)
private val village.ScriptSpineActor.container get() = actor
private fun navigation.NavGraph.findPoint(index: Int) = getPoint(index)
private val navigation.NavGraph.Node.location get() = position
private val geom.Vector2.coords get() = toArray()
private fun SoundHandle.preload() = prepare()
private val GrandpaBaseScene.scene get() = sceneState
