/*
 * Drives grandpa's painting outing as a queue of script actions. onSetup walks him to a node or
 * places him there, and onUpdate queues the painting, the walk home and the home entry. The
 * constructor's variant picks the summer tree set (0) or the Mona Lisa set (1) of animations, and
 * onSetup may turn variant 1 into 0. For variant 1 the class listens on the event bus, and a
 * visitor's response of 1 hands control to a MonaLisaArtistScript interaction. The name, speed and
 * transition overrides steer the skeleton toward the artist clips and cut several blends to zero.
 */
package app.grandpa

import script.Action
import config.AppConfig
import util.ItemUtil as Directions
import events.EventBus
import movement.ScriptAction
import movement.MoveBehavior
import movement.IdleScript
import movement.StopScript
import app.cats.ScriptPairSync
import app.cats.MonaLisaArtist as MonaLisaArtistScript
import village.ScriptSpineActor
import geom.Vector2
import anim.AnimationNames as NameList
import app.actor.SpineActor
import character.BaseActor
import village.SpineAnimator
import rs.core.p

/**
 * variant is a var because onSetup can reset it from 1 to 0. onUpdate, getAnimationName and the
 * home entry animations all read it afterwards, so that reset changes every later choice.
 */
class GrandpaArtistScript(private var variant: Int) : GrandpaBaseScene("grandpa_artist"), EventBus.Listener<EventBus.Event> {
    /**
     * Holds the last value from the visitor's interaction_response. It stays 0 until a response
     * arrives, and a value of 1 starts the Mona Lisa interaction.
     */
    private var interactionResponse = 0
    /**
     * ArtistAction.begin sets this when the action just begun is artist/monalisa/start, so that
     * the next action's begin can turn grandpa around.
     */
    private var monaLisaStarted: Boolean = false

    override fun isAvailable(): Boolean {
        return environment.isSuitable()
    }

    override fun onUpdate() {
        // Any interaction still running is cancelled, and the slot is cleared before new actions
        // are queued.
        val interaction = getInteraction()
        if (interaction != null && !interaction.isFinished()) {
            getInteraction()?.cancel()
        }
        setInteraction(null)
        // Only variant 0 queues painting here. Each of the 6 rounds adds a paint clip, and before
        // it an idle clip when nextInt(3) gives 0 (one chance in three). The painting part is
        // therefore 8 to 14 actions, and with the four closing actions the queue grows by 12 to
        // 18.
        if (this.variant == 0) {
            queueScript(ArtistAction("artist/start"))
            for (i in 0 until 6) {
                if (random.nextInt(3) == 0) {
                    queueScript(ArtistAction(summerTreeIdleAnims[i]))
                }
                queueScript(ArtistAction(summerTreePaintAnims[i]))
            }
            queueScript(ArtistAction("artist/summer_tree/finish"))
        }
        // For either variant, grandpa then moves to node 2, idles, enters home with the animations
        // matching the variant, and the script stops.
        queueScript(MoveBehavior(2, MoveBehavior.MoveType.MOVE))
        queueScript(IdleScript())
        val grandpaEntryScript = GrandpaActor.HomeEntryScript(grandpa)
        grandpaEntryScript.setAutoStart(false)
        grandpaEntryScript.setAnimations(
            if (this.variant == 1)
                Pair("artist/monalisa/home_in", "artist/home_in")
            else
                Pair("artist/summer_tree/home_in", "artist/home_in")
        )
        queueScript(grandpaEntryScript)
        queueScript(StopScript())
    }

    /**
     * This only applies while the skeleton's mode is walk. An i below 20 gives a straight walk, 20
     * or more a diagonal, and z picks the 45 family over from_45. Example: z true, i = 10,
     * directionIndex 2, variant 1 gives artist/monalisa/walk2, while the same call with
     * directionIndex 1 gives artist/walk.
     */
    override fun getAnimationName(i: Float, z: Boolean): String {
        return if (skeleton.getCurrentAnimation() == "walk") {
            if (z) {
                if (i < 20f) {
                    if (directionIndex == 1) 
                        "artist/walk" 
                    else 
                        if (this@GrandpaArtistScript.variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                } else 
                    "artist/diagonal_walk_45"
            } else if (i < 20f) {
                "artist/walk"
            } else if (this@GrandpaArtistScript.variant == 1) {
                "artist/monalisa/diagonal_walk_from_45"
            } else {
                "artist/diagonal_walk_from_45"
            }
        } else {
            super.getAnimationName(i, z)
        }
    }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        // Walks listed in isArtistWalk follow the skeleton's time scale.
        return if (isArtistWalk(name)) skeleton.timeScale else super.getAnimationSpeed(i, name)
    }

    override fun onEvent(event: EventBus.Event) {
        // Logging needs both the global debug switch and this actor's own debug logging.
        if (AppConfig.debug && isLogging()) {
            p("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        when (event.type) {
            "interaction_response" -> {
                // checkNotNull throws IllegalStateException for an event with no source, and the
                // cast throws if the source is not a ScriptSpineActor. Responses from any actor
                // other than the visitor are ignored.
                val source = checkNotNull(event.source) as ScriptSpineActor
                if (source.actor == village.getVisitor()) {
                    // Every value from the visitor is stored, but only 1 starts the interaction.
                    // onSetup reads the stored value to decide whether to keep variant 1.
                    interactionResponse = event.value
                    if (interactionResponse == 1) {
                        setInteraction(MonaLisaArtistScript(this, source, ScriptPairSync.StartMode.NONE))
                        return
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // This pairs with the listen call in onSetup, so a stopped script receives no more
        // responses.
        eventBus.unregister(this)
    }

    override fun onSetup() {
        scale = 1.2f
        speedScale = 0.1f
        // Clips outside isArtistWalk and artist/monalisa/walk2 get NaN. Those clips get walk speed
        // times the global time scale. artist/monalisa/walk2 gets a speed here, but
        // getAnimationSpeed does not count it as an artist walk.
        skeleton.setSpeedFunction { name, _ ->
            if (!isArtistWalk(name) && name != "artist/monalisa/walk2") Float.NaN
            else skeleton.speed * skeleton.timeScale
        }

        if (variant == 1) {
            // The listener is registered before the request is posted. interactionResponse is read
            // right after post, so only a response delivered by then keeps variant 1. Without such
            // a response, and unless grandpa is standing at 2, the variant drops to 0.
            eventBus.listen("interaction_response", this)
            eventBus.post(EventBus.Event("interaction_request", this, flags))
            if (!isStanding(2) && interactionResponse == 0) {
                variant = 0
            }
        }

        val loc: Vector2
        val idx: Int
        // Variant 1 targets node 7 with offset (-100, -20). Variant 0 targets node 46 with no
        // offset.
        if (variant == 1) {
            loc = Vector2(-100f, -20f)
            idx = 7
        } else {
            loc = Vector2(0f, 0f)
            idx = 46
        }

        // When standing at 1, grandpa is placed at once facing 1. Otherwise he walks there through
        // a MoveBehavior.
        if (isStanding(1)) {
            setDirection(1)
            placeAtNode(idx, loc)
        } else {
            setIdleDelay(1)
            val walk = MoveBehavior(idx, loc, true)
            queueScript(walk)
        }
    }

    override fun onTick(j: Long) {
        super.onTick(j)
    }

    override fun getExitAnimation(i: Int): Pair<String, String> {
        // Only exit 1 is handled; any other i throws IllegalArgumentException from require.
        require(i == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    override fun getTransitionDuration(str: String, str2: String): Float {
        // A zero here is a hard cut. It applies to the start clip from no animation, every
        // home_out and home_in, each finish into its walk, and any move out of the Mona Lisa start
        // or into or out of its finish. All other pairs use the base durations.
        return when {
            str == "" && str2 == "artist/start" -> 0.0f
            str2 == "artist/home_out" -> 0.0f
            str2 == "artist/summer_tree/home_in" || str2 == "artist/monalisa/home_in" -> 0.0f
            str == "artist/summer_tree/finish" && str2 == "artist/summer_tree/walk2" -> 0.0f
            str == "artist/monalisa/finish" && str2 == "artist/monalisa/diagonal_walk_from_45" -> 0.0f
            str == "artist/summer_tree/finish" && str2 == "artist/diagonal_walk_from_45" -> 0.0f
            str == "artist/monalisa/start" -> 0.0f
            str == "artist/monalisa/finish" || str2 == "artist/monalisa/finish" -> 0.0f
            else -> super.getTransitionDuration(str, str2)
        }
    }

    /**
     * Plays one clip on track 0 and names itself action(<id>) from the clip name.
     */
    inner class ArtistAction(private val actionId: String) : ScriptAction() {
        private val actionName: String = "action(" + actionId + ")"

        override fun getActionName(): String {
            return this.actionName
        }

        override fun update(dt: Float) {
            advanceTrack(0, dt)
        }

        override fun begin() {
            // Motion is halted first, so the clip plays in place.
            val velocity = motion.velocity
            velocity.data[0] = 0.0f
            velocity.data[1] = 0.0f
            // Leaving the Mona Lisa start pose turns grandpa around
            if (monaLisaStarted) {
                // Example: begin for artist/monalisa/start sets the flag. Begin for the next
                // action sees it, flips directionIndex to its opposite and clears it. If that next
                // action is itself the start clip, the flag is set again.
                monaLisaStarted = false
                this@GrandpaArtistScript.setDirection(Directions.opposite(this@GrandpaArtistScript.directionIndex))
            }
            monaLisaStarted = this.actionId == "artist/monalisa/start"
            // The clip plays without looping on track 0, which update advances by dt.
            animator.play(0, this.actionId, false)
        }
    }

    companion object {
        /**
         * onUpdate indexes both summer tree arrays from 0 to 5, so each needs at least six names.
         */
        private val summerTreePaintAnims: Array<String> = NameList.build("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleAnims: Array<String> = NameList.build("artist/summer_tree/idle_", 6, 1)
        val monaLisaPaintAnims: Array<String> = NameList.build("artist/monalisa/paint_", 6, 1)
        val monaLisaIdleAnims: Array<String> = NameList.build("artist/monalisa/idle_", 7, 1)

        /**
         * Walk clips that getAnimationSpeed ties to the skeleton's time scale.
         */
        private fun isArtistWalk(str: String): Boolean {
            return str == "artist/walk" || 
                   str == "artist/summer_tree/walk2" || 
                   str == "artist/diagonal_walk_45" || 
                   str == "artist/monalisa/diagonal_walk_from_45" || 
                   str == "artist/diagonal_walk_from_45"
        }
    }

    private fun queueScript(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private val GrandpaBaseScene.skeleton get() = grandpa
private fun BaseActor.getCurrentAnimation() = getAnimationMode()
/**
 * Every actor reads the same global time scale from AppConfig.
 */
private val SpineActor.timeScale get() = AppConfig.timeScale
/**
 * Walk speed times speedOrDefault; the speed function in onSetup multiplies this again by
 * timeScale.
 */
private val SpineActor.speed get() = walkSpeed * speedOrDefault
private var ScriptSpineActor.scale: Float get() = params.scale; set(value) = params.setScale(value)
private var ScriptSpineActor.speedScale: Float get() = actor.speedScale; set(value) { actor.speedScale = value }
private val ScriptSpineActor.directionIndex get() = direction2
/**
 * Listening and posting both go through the actor's runner.
 */
private val ScriptSpineActor.eventBus get() = runner
private val ScriptSpineActor.motion get() = params
private val ScriptSpineActor.animator get() = queue
private fun ScriptSpineActor.getInteraction() = interaction
private fun ScriptSpineActor.isLogging() = isDebugLogging
private fun ScriptSpineActor.isStanding(flag: Int) = hasFlag(flag)
private fun ScriptSpineActor.setDirection(direction: Int) = setActorDirection(direction)
private fun ScriptSpineActor.setIdleDelay(n: Int) = setRandomDelay(n)
private fun ScriptSpineActor.placeAtNode(node: Int, offset: Vector2) = moveToOffset(node, offset)
private fun ScriptPairSync.isFinished() = isFinished
private fun ScriptPairSync.cancel() = finish()
private val EventBus.Event.value get() = code
private val Vector2.data get() = toArray()
private fun SpineAnimator.play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
private val GrandpaBaseScene.environment get() = sceneState
