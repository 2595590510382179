/*
 * Keeps the cat sitting by the fisher while the event bus is in the "fishing" state, and stops the
 * script once it leaves that state. While "fishing_sleep" is active and over a minute has passed
 * since the last steal, each update either asks for an interaction or plays the steal sequence,
 * with even odds. Incoming events are handled only after the listen callback queued in onActivate
 * has run, and not while a steal is in progress.
 */
package cat

import script.Action
import animal.script.CatPose
import animal.script.ScriptDog
import app.cats.FishingSleep
import util.ItemUtil
import events.EventBus
import geom.Vector2
import kotlin.random.Random
import movement.AnimationAction
import movement.StopScript
import rs.core.p
import time.Clock
import village.ScriptSpineActor

class CatFisher : CatScript(), CatKeeper {
    /** Where the cat sits by the fisher: the place it had when this script began. */
    override var keptPosition: Vector2? = null
        private set
    /**
     * Set by the callback queued in onActivate, so events that come before the sit has been queued
     * are ignored.
     */
    private var listening = false
    /**
     * True from onFishingStart to onFishingEnd, which bracket the three steal animations.
     */
    private var busy = false
    /**
     * Holds the code of the last "interaction_response"; requestInteraction reads it right after
     * dispatching, so only a response delivered during that dispatch counts.
     */
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null

    private fun stopFishing() {
        runner.unsubscribeAll(this)
        setPose(CatPose.STAND)
        enqueueCommand(StopScript())
    }

    private fun startFishingSequence() {
        addCallbackNow(::onFishingStart)
        addAnimation("grandpa/fisher/to_bucket")
        addAnimation("grandpa/fisher/fishing_steal")
        addAnimation("grandpa/fisher/eat_fish")
        addCallbackNow(::onFishingEnd)
        // The idle it pushes has autoEnabled off, so it does not start an IdleScript of its own.
        pushScript(CatIdle().apply { autoEnabled = false })
        setPose(CatPose.STAND)
        // Sits facing direction2 at once, without animating into the sit.
        enqueueCommand(ScriptDog.SitAction(direction2).apply { setInstant(true) })
        setPose(CatPose.SIT)
    }

    private fun onFishingStart(action: Action) {
        busy = true
        // This is the only place the steal timer is reset, so the one-minute gap counts from the
        // last steal sequence.
        landscapeContext.catState.lastFishStealTime = Clock.now()
    }

    private fun onFishingEnd(action: Action) {
        // Turns the cat to face the opposite of direction2.
        setActorDirection(ItemUtil.reverse(direction2))
        landscapeContext.catState.pose = CatPose.STAND
        busy = false
    }

    private fun onListenStart(action: Action) {
        listening = true
    }

    private fun requestInteraction(): Boolean {
        interactionResult = 0
        runner.dispatch(EventBus.Event("interaction_request", this, flags))
        // Any code other than 1, including no reply at all, leaves the result at 0 and the request
        // refused.
        if (interactionResult != 1) return false
        // Throws if a response with code 1 came from a source that is not a script.
        val target = checkNotNull(interactionTarget)
        addAnimation("grandpa/fisher/to_bucket")
        addCallbackNow { startInteraction(target, it) }
        return true
    }

    private fun startInteraction(target: ScriptSpineActor, action: Action) {
        interaction = FishingSleep(this, target)
    }

    override fun onEvent(event: Any?) = handleEvent(event as EventBus.Event)

    fun handleEvent(event: EventBus.Event) {
        // While not listening, or while busy, responses are dropped, so a request made then always
        // fails.
        if (!listening) return
        if (busy) return
        when (event.type) {
            "interaction_response" -> {
                interactionResult = event.code
                interactionTarget = event.script
            }

            "fishing_success" -> {
                p("cat, event: " + event.type)
                // Clears the queued actions so the success animation plays next.
                controller.cancel()
                val action = AnimationAction("grandpa/fisher/fishing_success")
                // Sets mix time to zero, so the animation replaces the current one without
                // blending.
                action.setForced(true)
                enqueueCommand(action)
            }
        }
    }

    override fun onUpdateActivity() {
        if (!runner.isActive("fishing")) {
            stopFishing()
            return
        }
        // Steal a fish at most once a minute while the fisher sleeps
        if (runner.isActive("fishing_sleep") &&
            Clock.now() - landscapeContext.catState.lastFishStealTime > 60000L
        ) {
            if (Random.nextFloat() < 0.5f) {
                requestInteraction()
            } else {
                startFishingSequence()
            }
            return
        }
        // Otherwise the cat sits and the next decision comes one second later.
        playAnimation("sit/default")
        addDelay(1000L)
    }

    override fun onSetup() {
        super.onSetup()
        landscapeContext.catState.pose = CatPose.STAND
    }

    override fun onStop() {
        runner.unsubscribeAll(this)
    }

    /**
     * Replaces the base behaviour, so doStart is not called for this script.
     */
    override fun onRegister() {
        runner.subscribe("interaction_response", this)
        runner.subscribe("fishing", this)
        runner.subscribe("fishing_success", this)
    }

    override fun onActivate() {
        keptPosition = worldPosition
        setPose(CatPose.SIT)
        addCallbackNow(::onListenStart)
    }
}

// The fisher's own spellings of members of the queue, the bus, an action and a direction.
private fun ScriptSpineActor.Controller.cancel() = clear()
private fun EventBus.isActive(state: String) = isState(state)
/** A forced action cuts in without blending. */
private fun AnimationAction.setForced(forced: Boolean) { if (forced) mixDuration = 0f }
private fun ItemUtil.reverse(direction: Int) = opposite(direction)
/**
 * Throws ClassCastException if the event's source is not null and not a ScriptSpineActor.
 */
private val EventBus.Event.script get() = source as ScriptSpineActor?
