/*
 * Start queues the pond trip and the quack clip; update queues the walk to node 2, then the idle,
 * wander and stop steps, in that order.
 */
package grandpa

import app.grandpa.GrandpaBaseScene
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.StopScript

/** Grandpa goes down to the pond and quacks at the ducks ("snd" is the quack). Not in winter. */
class ScriptDuck : GrandpaBaseScene("grandpa_duck") {
    /**
     * Besides winter, precipitation also rules the scene out.
     */
    override fun isAvailable(): Boolean = !isPrecipitating && locale != "winter"

    override fun onStart() {
        // Flag 1 puts him at the pond at once; otherwise a random delay comes first, then a walk
        // by way of node 3.
        if (hasFlag(1)) {
            moveToOffset(POND)
        } else {
            setRandomDelay()
            enqueueCommand(MoveBehavior(3))
            enqueueCommand(MoveBehavior(POND))
        }
        val quack = AnimationAction("duck/krya_krya")
        quack.setEventCallback { if (it == "snd") sensor.play("duck.ogg") }
        enqueueCommand(quack)
    }

    override fun onUpdate() {
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(createWanderScript())
        enqueueCommand(StopScript())
    }

    companion object {
        private const val POND = 18
    }
}
