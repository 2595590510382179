package app.grandpa

import script.Action
import config.AppConfig
import util.ItemUtil
import events.EventBus
import movement.ScriptAction
import movement.MoveBehavior
import movement.IdleScript
import movement.StopScript
import app.cats.ScriptPairSync
import app.cats.MonaLisaArtist
import village.ScriptSpineActor
import geom.Vector2
import anim.AnimationNames
import rs.core.p

/**
 * Painting scene with two variants, 0 and 1. It also listens for interaction responses from the
 * visitor.
 */
class GrandpaArtistScript(private var variant: Int) : GrandpaBaseScene("grandpa_artist") {
    private var interactionResponse = 0
    private var monaLisaStarted: Boolean = false

    override fun isAvailable(): Boolean {
        return !isPrecipitating
    }

    override fun onUpdate() {
        val interaction = this.interaction
        // Any unfinished interaction is cancelled and then cleared before the new queue is built.
        if (interaction != null && !interaction.isFinished) {
            this.interaction?.finish()
        }
        setInteraction(null)
        if (this.variant == 0) {
            queueScript(ArtistAction("artist/start"))
            // Variant 0 only: six paint steps, each preceded by an idle with a 1-in-3 chance,
            // which averages 2 idles.
            for (i in 0 until 6) {
                if (random.nextInt(3) == 0) {
                    queueScript(ArtistAction(summerTreeIdleAnims[i]))
                }
                queueScript(ArtistAction(summerTreePaintAnims[i]))
            }
            queueScript(ArtistAction("artist/summer_tree/finish"))
        }
        queueScript(MoveBehavior(2, MoveBehavior.MoveType.MOVE))
        queueScript(IdleScript())
        val grandpaEntryScript = GrandpaActor.HomeEntryScript(grandpa)
        // Auto start is off so the entry runs in queue order, after the walk and the idle.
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

    override fun getAnimationName(i: Float, z: Boolean): String {
        // Only the walk is remapped. Below 20 a straight walk is used, otherwise a diagonal one.
        // The variant picks which set.
        return if (grandpa.getAnimationMode() == "walk") {
            if (z) {
                if (i < 20f) {
                    if (direction2 == 1) 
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
        // Walks listed in drawSprite follow the skeleton's time scale.
        return if (drawSprite(name)) params.timeScale() else super.getAnimationSpeed(i, name)
    }

    override fun onEvent(e: Any?) {
        val event = e as EventBus.Event
        if (AppConfig.debug && isDebugLogging) {
            p("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        when (event.type) {
            "interaction_response" -> {
                // An event without a source throws IllegalStateException.
                val source = checkNotNull(event.source) as ScriptSpineActor
                // Only a response from the visitor counts. A value of 1 starts the Mona Lisa
                // interaction with no synchronized start.
                if (source.actor == landscapeContext.visitor) {
                    interactionResponse = event.code
                    if (interactionResponse == 1) {
                        interaction = MonaLisaArtist(this, source, ScriptPairSync.StartMode.NONE)
                        return
                    }
                }
            }
        }
    }

    override fun onStop() {
        // Undoes the listen call made in onSetup for variant 1.
        runner.unsubscribe(this)
    }

    override fun onSetup() {
        params.setScale(1.2f)
        actor.speedScale = 0.1f
        actor.speedFunction = { name, _ ->
            if (!drawSprite(name) && name != "artist/monalisa/walk2") Float.NaN
            else speed * params.timeScale()
        }

        if (variant == 1) {
            runner.subscribe("interaction_response", this)
            runner.send(EventBus.Event("interaction_request", this, flags.toInt()))
            // Variant 1 falls back to 0 when grandpa is not standing at 2 and interactionResponse
            // is still 0.
            if (!hasFlag(2) && interactionResponse == 0) {
                variant = 0
            }
        }

        val loc: Vector2
        val idx: Int
        // Variant 1 uses node 7 at offset (-100, -20). Otherwise node 46 at the origin is used.
        if (variant == 1) {
            loc = Vector2(-100f, -20f)
            idx = 7
        } else {
            loc = Vector2(0f, 0f)
            idx = 46
        }

        // When standing at 1, grandpa is placed at once facing 1. Otherwise he walks there through
        // a RepeatScript.
        if (hasFlag(1)) {
            setActorDirection(1)
            moveToOffset(idx, loc)
        } else {
            setRandomDelay(1)
            val repeatScript = MoveBehavior(idx, loc, true)
            queueScript(repeatScript)
        }
    }

    override fun update(j: Long) {
        super.update(j)
    }

    override fun getExitAnimation(i: Int): Pair<String, String> {
        // Only exit 1 is supported. Any other value throws IllegalArgumentException.
        require(i == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    override fun getTransitionDuration(str: String, str2: String): Float {
        // The listed start, finish and home transitions play with zero blend. All others use the
        // default.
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

    inner class ArtistAction(private val actionId: String) : ScriptAction() {
        private val actionName: String = "action(" + actionId + ")"

        override val name: String
            get() = this.actionName

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            // Velocity is zeroed so grandpa stays in place while the action animation plays.
            val velocity = params.velocity
            velocity.toArray()[0] = 0.0f
            velocity.toArray()[1] = 0.0f
            // Leaving the Mona Lisa start pose turns grandpa around
            if (monaLisaStarted) {
                monaLisaStarted = false
                this@GrandpaArtistScript.setActorDirection(ItemUtil.opposite(this@GrandpaArtistScript.direction2))
            }
            // Remembers whether this is the Mona Lisa start, so the next action flips grandpa's
            // direction.
            val z = this.actionId == "artist/monalisa/start"
            monaLisaStarted = z
            queue.setAnimation(0, this.actionId, false)
        }
    }

    companion object {
        /**
         * Six names each. Idle index i precedes paint index i in onUpdate.
         */
        private val summerTreePaintAnims: Array<String> = AnimationNames.build("artist/summer_tree/paint_", 6, 1)
        private val summerTreeIdleAnims: Array<String> = AnimationNames.build("artist/summer_tree/idle_", 6, 1)
        val monaLisaPaintAnims: Array<String> = AnimationNames.build("artist/monalisa/paint_", 6, 1)
        val monaLisaIdleAnims: Array<String> = AnimationNames.build("artist/monalisa/idle_", 7, 1)

        private fun drawSprite(str: String): Boolean {
            return str == "artist/walk" || 
                   str == "artist/summer_tree/walk2" || 
                   str == "artist/diagonal_walk_45" || 
                   str == "artist/monalisa/diagonal_walk_from_45" || 
                   str == "artist/diagonal_walk_from_45"
        }
    }

    private fun queueScript(action: Action) = enqueueCommand(action)
}
