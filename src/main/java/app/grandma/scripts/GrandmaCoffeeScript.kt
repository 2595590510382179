/*
 * Runs grandma's coffee visit. doStart walks her to a parking point with the cup attached, and
 * onFrame queues coffee/idle until rain or the 180-second limit. After that it queues coffee/end,
 * the walk to node 2 and stop. setCupFilled attaches the cup on track 1 or removes it: idle
 * removes it and end puts it back. A separately loaded cup skeleton loops its animation and is
 * disposed in doFinish.
 */
package app.grandma.scripts

import app.actor.SpineActor
import character.BaseActor
import events.EventBus
import events.EventBus.Event
import geom.Vector2
import movement.AnimationAction as PlayAnimation
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript

class GrandmaCoffeeScript : GrandmaScript("grandma_coffee"), EventBus.Listener<Event> {
    /**
     * Set by rain; makes onFrame queue the exit instead of idle.
     */
    private var raining = false
    private var cupActor: SpineActor? = null
    private var cupFilled = false
    /**
     * Indexed by CoffeeActionCommand: 0 start, 1 end, 2 idle.
     */
    private val animationNames = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    init {
        params.animated = false
    }

    private fun setCupFilled(filled: Boolean) {
        // A call with the current value does nothing, so the cup is never attached twice.
        if (filled == cupFilled) return
        cupFilled = filled
        if (filled) baseActor.setTrackObject(1, 1, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f) else baseActor.removeTrackObject("cup")
    }

    override fun doFinish() {
        super.doFinish()
        cupActor?.dispose()
        // Removes the cup even while cupFilled is true.
        baseActor.removeTrackObject("cup")
        eventBus -= this
        eventBus.removeAll("grandma_coffee")
    }

    override fun doStart() {
        waitingActors += landscapeContext.grandpa
        setActorDirection(Dir.LEFT)
        actor.defaultSpeed = 0.65f
        eventBus.dispatchEvent(Event("grandma_coffee", this, 0, true))
        val parkingPoint = Vector2(landscapeContext.placement.getPosition(displayActor), 65f)
        // With flag 1 she moves at once and coffee/start is not queued.
        if (hasFlag(1)) {
            moveToOffset(34, parkingPoint)
        } else {
            setPhase(1)
            val move = MoveBehavior(34, MoveBehavior.MoveType.MOVE_OFFSET_EXACT)
            move.offset = parkingPoint
            command(move)
            command(CoffeeActionCommand(0))
        }

        // Runs before any queued command, so she arrives holding the cup.
        setCupFilled(true)
        super.doStart()
        eventBus.subscribe("rain", this)
        eventBus.subscribe("disappear", this)
    }

    override fun onLoaded() {
        super.onLoaded()
        cupActor = loadSkeletonForActor("cup", "animation", 1f) {
            it.spine.setAnimation(0, "animation", true)
        }
    }

    override fun onEvent(e: Event) {
        when (e.type) {
            "rain" -> {
                raining = true
                // Drops every queued coffee command, start, idle or end, before the run.
                controller.removeIf { it is CoffeeActionCommand }
                command(PlayAnimation("run"))
            }
            "disappear" -> {
                val target = checkNotNull(e.target)
                if (target.displayActor.name == "tractor" && baseActor.target == target.displayActor) {
                    baseActor.startSleep(BaseActor.SleepMode.RANDOM)
                }
            }
        }
    }

    override fun onFrame() {
        // At 200 seconds without rain the else branch runs and queues the exit.
        if (!raining && timeSeconds <= 180) {
            command(CoffeeActionCommand(2))
        } else {
            command(CoffeeActionCommand(1))
            command(MoveBehavior(2))
            command(IdleScript())
            command(createIdleCommand())
            command(StopScript())
        }
    }

    override fun getWalkOverride(walkAnim: String, playing: Boolean): String? {
        return when (walkAnim) {
            animationNames[1] -> if (playing) "rotation/0" else null
            else -> super.getWalkOverride(walkAnim, playing)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        return when (cur) {
            // Leaving coffee/end blends over 0.25 s, and leaving coffee/start has no blend.
            animationNames[1] -> 0.25f
            animationNames[0] -> 0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    inner class CoffeeActionCommand(val index: Int) : ScriptAction() {
        override val kindLabel = "action"
        override fun update(dt: Float) {
            addTime(dt)
            tick(0, dt)
        }

        override fun begin() {
            // Idle empties the cup, end fills it again, and start leaves it as it is.
            if (index == 2) {
                setCupFilled(false)
            } else if (index == 1) {
                setCupFilled(true)
            }
            queue.setAnimation(0, animationNames[index], false)
        }
    }

    companion object
}
