/*
 * Shows the cat in profile for one minute. On each update it asks for an interaction, which
 * becomes a CatPetting on code 1; failing that, it yawns and waits a few seconds. After 60 seconds
 * it queues nothing more and stops the actor only once a stop is requested. hideCat and showCat
 * move the cat's skeleton into and out of the host's "cat" slot, hiding or showing the cat's own
 * actor.
 */
package cat

import app.cats.CatPetting
import app.grandma.scripts.Actor
import events.EventBus
import geom.Vector2
import movement.DelayAction
import time.Clock
import village.ScriptSpineActor

class CatProfile : CatScript() {
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null

    private val skeletonHost: Actor
        get() = landscapeContext.hostActor

    private fun requestInteraction(): Boolean {
        interactionResult = 0
        runner.dispatch(EventBus.Event("interaction_request", this, flags))
        // Only a response delivered during the dispatch above, which sets this field, can make it
        // 1.
        if (interactionResult == 1) {
            interaction = CatPetting(this, checkNotNull(interactionTarget))
        }
        // Also true when an interaction was already set before this call.
        return interaction != null
    }

    private fun scheduleYawn() {
        // Waits a whole number of seconds drawn from 2 up to 10, scaled to milliseconds; a draw of
        // 4 gives 4000.
        enqueueCommand(DelayAction(random.nextLong(2L, 10L) * 1000L))
    }

    fun showCat() {
        val skeletonActor = skeletonHost.spine
        // Takes the skeleton out of the host's slot before the cat's own actor is shown again.
        skeletonActor.removeSkeletonFromSlot("cat")
        actor.isVisible = true
    }

    fun isCatHidden(): Boolean = !actor.isVisible

    fun onInteractionResponse(event: EventBus.Event) {
        // Fails unless called on the landscape's main thread.
        landscapeView.context.mainThread.assertCurrent()
        if (event.type == "interaction_response") {
            interactionResult = event.code
            interactionTarget = event.script
        }
    }

    override fun onInterrupt() {
        if (stopRequested) {
            stopActor()
        }
    }

    override fun onUpdateActivity() {
        // Past the minute nothing more is queued.
        if (elapsedSeconds >= 60f) {
            if (stopRequested) {
                stopActor()
            }
            return
        }
        if (requestInteraction()) return
        playAnimation("idle/yawns_in_profile")
        scheduleYawn()
    }

    override fun onSetup() {
        super.onSetup()
        landscapeContext.catState.lastProfileTime = Clock.now()
    }

    override fun onStop() {
        runner.unsubscribe("interaction_response", this)
    }

    override fun onEvent(event: Any?) = onInteractionResponse(event as EventBus.Event)

    override fun onRegister() {
        runner.subscribe("interaction_response", this)
    }

    fun hideCat() {
        // Attaches the cat's skeleton to the host's "cat" slot, scaled to the host
        val scale = displayActor().screenScale / skeletonHost.screenScale
        val offset = slotOffset.toArray()
        // With slotOffset (135, 90), the point is (145, 118) times scale, so (290, 236) at scale
        // 2.
        val position = Vector2((offset[0] + 10f) * scale, (offset[1] + 28f) * scale).toArray()
        skeletonHost.spine.attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scale,
            0f,
            0f,
            0f,
            position[0],
            position[1],
            0f,
            true,
            actor.spine,
        )
        // Hidden so only the copy drawn in the host's slot shows.
        actor.isVisible = false
    }

    companion object {
        private val slotOffset = Vector2(135f, 90f)
        private val restPosition = Vector2(270f, 0f)
        fun getRestPosition(): Vector2 = restPosition
    }
}

// The profile's name for the script that sent an event.
private val EventBus.Event.script get() = source as ScriptSpineActor?
