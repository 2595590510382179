package app.village

import events.EventBus
import app.cats.DogPettingScene
import movement.DelayAction
import movement.StopScript
import time.Clock
import village.Human
import village.ScriptSpineActor

/**
 * The dog lies down on the bench next to a human and waits for a petting interaction. While it
 * runs, it listens for "interaction_response". Each idle either ends the pose after 30 seconds or
 * sends "interaction_request". A response handled during that dispatch sets the result and target,
 * and a result of 1 starts a DogPettingScene; otherwise the dog waits 10 to 19 seconds and asks
 * again.
 */
class PoseChangeScript(val human: Human): DogBase(), EventBus.EventListener {

    override fun onFirstIdle() {
        scheduleIdle()
    }

    private var interactionResult = 0

    /**
     * Target of the interaction.
     */
    private var interactionTarget: ScriptSpineActor? = null

    private fun runInteraction(): Boolean {
        // The result is reset so that a response from an earlier round cannot start a scene.
        interactionResult = 0;
        getRunner().dispatch(EventBus.Event("interaction_request", this, getFlags()))
        // Only a response delivered during the dispatch above is seen here.
        if (interactionResult == 1) {
            val actor = requireNotNull(interactionTarget)
            val scene = DogPettingScene(this, actor, human)
            startScene(scene)
        }
        return getInteraction() != null
    }

    override fun onSetup() {
        // DogPlayScript's bench choice measures the time since this stamp.
        getDog().setTimeStamp(Clock.now())
    }

    override fun onStart() {
        getRunner().subscribe("interaction_response", this)
    }

    override fun onStop() {
        getRunner().unsubscribe("interaction_response", this)
    }

    override fun onEvent(o: Any?) {
        handleInteractionResponse(o as EventBus.Event)
    }

    override fun onEnter() {
        playAnimation("pose_change/stand_to_sit")
        playAnimation("pose_change/sit_to_lie")
        // The pause lasts 0 to 4 whole seconds.
        addDelay(getRandom().nextInt(0, 5) * 1000L)
    }

    private fun scheduleIdle() {
        enqueueCommand(DelayAction(getRandom().nextLong(10L, 20L) * 1000L))
    }

    override fun onIdle() {
        // Once 30 seconds have passed, the dog stands back up and the script stops.
        if (getElapsedSeconds() >= 30) {
            playAnimation("pose_change/lie_to_sit")
            playAnimation("pose_change/sit_to_stand")
            enqueueCommand(StopScript())
            return
        }

        val startedInteraction = runInteraction()
        if (!startedInteraction) {
            scheduleIdle()
        }
    }


    fun handleInteractionResponse(event: EventBus.Event) {
        // A render is requested for every event, even one that is ignored.
        landscape.renderer.requestRender()
        if (event.name != "interaction_response") return
        interactionResult = event.code
        interactionTarget = event.source as ScriptSpineActor?
    }

    companion object {

    }
}
