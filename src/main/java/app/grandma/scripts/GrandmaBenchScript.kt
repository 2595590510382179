/*
 * Runs grandma's bench visit as a queue of commands. doStart walks her to a parking point and
 * queues bench/start. onFrame then queues bench/idle until rain or the 180-second limit sets
 * leaving, and after that it queues the exit sequence. onEvent calls startSleep on the base actor
 * toward tractors, dogs and grandpa, and exchanges interaction_request and interaction_response
 * events with other scripts. An accepted reply from a BenchScene starts one of two paired sleep
 * scripts.
 */
package app.grandma.scripts

import app.cats.BenchSleepLoopScript
import app.cats.BenchSleepScript
import app.cats.ScriptPairSync
import app.grandpa.BenchScene
import app.grandpa.GrandpaArtistScript
import app.village.PoseChangeScript
import app.log.Logger as ErrorReporter
import app.cats.currentScript
import cat.CatProfile
import character.BaseActor
import config.AppConfig as BuildInfo
import events.EventBus
import events.EventBus.Event
import geom.Vector2
import movement.AnimationAction as PlayAnimation
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import village.Human
import village.Scene.ApproachData

/**
 * A variant other than 0 makes canInteract false and stops onFrame from queuing bench/idle.
 */
class GrandmaBenchScript(private val variant: Int) : GrandmaScript("grandma_bench"), EventBus.Listener<Event> {
    private var leaving = false
    /**
     * Counts accepted BenchScene replies; once it reaches 2, bench/idle sends no more requests.
     */
    private var interactionCount = 0
    /**
     * shouldSkipAnimation never skips these names.
     */
    private val animationNames = benchAnimations + arrayOf("bench/start", "bench/end", "bench/idle", "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")

    /**
     * Used as the reply to dog and cat requests.
     */
    private val canInteract
        get() = grandma.isHidden && variant == 0 && !leaving && interaction == null

    override fun doFinish() {
        p("ScriptGrandmaBench.doFinish()")
        eventBus -= this
        eventBus.removeAll("grandma_bench")
    }

    override fun doStart() {
        params.animated = false
        waitingActors += landscapeContext.grandpa
        setActorDirection(Dir.LEFT)
        // The x comes from this actor's placement and the y is fixed, so placement 120 gives (120,
        // 65).
        val parkingPoint = Vector2(landscapeContext.placement.getPosition(displayActor), 65f)
        p("ScriptGrandmaBench.doStart()")
        // With flag 1 she moves to the offset at once; otherwise phase 2 is set and the walk is
        // queued first, so bench/start runs only after it.
        if (hasFlag(1)) {
            p("ScriptGrandmaBench.skip_intro")
            moveToOffset(34, parkingPoint)
        } else {
            p("ScriptGrandmaBench.schedule-commands")
            callback { p("ScriptGrandmaBench, before home-out-spawn") }
            setPhase(2)
            callback { p("ScriptGrandmaBench, after home-out-spawn") }
            val move = MoveBehavior(34, MoveBehavior.MoveType.MOVE_OFFSET_EXACT)
            move.offset = parkingPoint
            command(move)
        }

        command(BenchActionCommand("bench/start"))
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        // Lets onApproach react to grandpa.
        addApproachData(ApproachData("grandpa", null, 100f))
        eventBus.dispatchEvent(Event("grandma_bench", this, 0, true))
    }

    override fun onEvent(e: Event) {
        p("===${displayActor.name}.onEvent(${e.type})")
        when (e.type) {
            "rain" -> {
                leaving = true
                // Only queued bench/idle commands are dropped, so the run comes next and onFrame
                // then sees leaving.
                controller.removeIf { it is BenchActionCommand && it.actionName == "bench/idle" }
                command(PlayAnimation("run"))
            }
            "appear" -> {
                val target = checkNotNull(e.target)
                if (target.displayActor.name == "tractor") {
                    baseActor.startSleep(BaseActor.SleepMode.TARGET, target.displayActor)
                }
            }
            "disappear" -> {
                val target = checkNotNull(e.target)
                // Goes back to random sleep only if the vanished tractor is still her target.
                if (target.displayActor.name == "tractor" && baseActor.target == target.displayActor) {
                    baseActor.startSleep(BaseActor.SleepMode.RANDOM)
                }
            }
            "dog_bark", "beware_road" -> {
                followTarget(checkNotNull(e.target?.displayActor))
            }
            "interaction_request" -> {
                p("ScriptGrandmaBench, interaction-request...")
                val target = checkNotNull(e.target)
                // Requests from grandpa are always accepted while he runs GrandpaArtistScript, dog
                // and cat requests get 1 only when canInteract holds, and any other sender gets no
                // reply.
                if (target.displayActor == landscapeContext.grandpa && landscapeContext.grandpa.currentScript is GrandpaArtistScript) {
                    p("ScriptGrandmaBench, interaction-request artist")
                    eventBus.dispatchEvent(Event("interaction_response", this, 1))
                } else if (target is PoseChangeScript && target.human == Human.GRANDMA) {
                    p("ScriptGrandmaBench, interaction-request dog")
                    eventBus.dispatchEvent(Event("interaction_response", this, if (canInteract) 1 else 0))
                } else if (target is CatProfile) {
                    p("ScriptGrandmaBench, interaction-request cat")
                    eventBus.dispatchEvent(Event("interaction_response", this, if (canInteract) 1 else 0))
                }
            }
            "interaction_response" -> {
                val target = checkNotNull(e.target)
                // The one-shot and loop sleep scripts are picked with equal odds.
                if (target is BenchScene && e.value == 1) {
                    interactionCount++
                    interaction = if (random.nextInt(2) == 0) BenchSleepScript(target, this, ScriptPairSync.StartMode.BOTH) else BenchSleepLoopScript(target, this, ScriptPairSync.StartMode.BOTH)
                }
            }
        }
    }

    private fun followTarget(c: Actor) {
        // Reacts only during bench/start or bench/idle, so the end, sleep and interaction
        // animations are not cut off; 8000 is passed to startSleep.
        if (actor.trackNames[0] in listOf("bench/start", "bench/idle")) {
            baseActor.startSleep(BaseActor.SleepMode.TARGET, c, 8000)
        }
    }

    override fun onApproach(data: ApproachData) {
        val cached = checkNotNull(data.cachedActor)
        if (cached.name == "grandpa") {
            followTarget(cached)
        }
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        p("ScriptGrandmaBench.requestFinish()")
    }

    inner class BenchActionCommand(@get:JvmName("actionNameValue") val actionName: String) : ScriptAction() {
        override val kindLabel = "action"
        override fun update(dt: Float) {
            addTime(dt)
            tick(0, dt)
        }

        override fun begin() {
            queue.setAnimation(0, actionName, false)
            // Each bench/idle start asks for an interaction while fewer than two have been
            // accepted.
            if (actionName == "bench/idle" && interactionCount < 2) {
                eventBus.dispatchEvent(Event("interaction_request", this@GrandmaBenchScript, flags))
            }
        }
    }

    // The same as BenchActionCommand, under the names the pair scenes use.
    fun AnimationAction(actionName: String) = BenchActionCommand(actionName)
    fun Speech(actionName: String) = BenchActionCommand(actionName)

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // Own animations and names containing cat/pet are never skipped; other names defer to the
        // base rule.
        return if (baseAnim in animationNames || baseAnim.contains("cat/pet")) false else super.shouldSkipAnimation(baseAnim)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving bench/end blends over 0.25 s, whatever comes next.
        return if (cur == "bench/end") 0.25f else super.getTransitionTime(cur, next)
    }

    override fun getWalkOverride(walkAnim: String, playing: Boolean): String? {
        return when (walkAnim) {
            "bench/start", "bench/end" -> if (playing) "rotation/0" else null
            else -> super.getWalkOverride(walkAnim, playing)
        }
    }

    override fun onFrame() {
        // When isHidden is false, debug builds throw, and other builds report the exception, call
        // spawn and go on.
        if (!grandma.isHidden) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (BuildInfo.isDebug) throw e
            // Outside debug builds, report and recover by spawning grandma
            ErrorReporter.report(e)
            grandma.spawn()
        }
        // Any interaction still set is finished if unfinished, then cleared, which lets
        // canInteract hold again.
        interaction?.isInteractionFinished?.let { if (!it) interaction?.finish() }
        interaction = null
        if (timeSeconds > 180) leaving = true
        if (leaving) {
            // Leave sequence, in order: end animation, the walk to node 2, idle, the way in, then stop.
            command(BenchActionCommand("bench/end"))
            command(MoveBehavior(2))
            command(IdleScript())
            command(createIdleCommand())
            command(StopScript())
        } else if (variant == 0) {
            command(BenchActionCommand("bench/idle"))
        }
    }

    companion object {
        val benchAnimations = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
        /**
         * Returns the same array as benchAnimations.
         */
        val sleepAnimations get() = benchAnimations
    }
}

private val BuildInfo.isDebug: Boolean get() = debug

private val ApproachData.cachedActor get() = actor
