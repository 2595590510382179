/*
 * Runs grandpa's coffee break on the bench. onStart walks him to the seat, sits him down and plays
 * a first sniff, with a cup prop on his track 2. It also subscribes to "rain" and posts a sticky
 * event. Each later selectNextAction call either queues another coffee idle or, after rain or 180
 * elapsed seconds, queues get-up, walk, idle, leave and stop. A separate cup skeleton loaded in
 * onEnter fades its walk track in with grandpa's speed in onUpdate. onDispose removes the cup,
 * skeleton and listener.
 */
package app.grandpa

import app.actor.AnimationData
import app.actor.SpineActor
import events.EventBus
import movement.IdleScript
import movement.MoveBehavior
import movement.AnimationAction
import movement.ScriptAction
import movement.StopScript
import rs.lib.mp.spine.SpineObject
import character.BaseActor
import village.ScriptSpineActor
import village.VillageArena
import geom.Vector2

class CoffeeScene : GrandpaBaseScene("grandpa_coffee"), EventBus.EventListener {
    /**
     * Set only by a "rain" event; once true, selectNextAction queues the leaving sequence instead
     * of another idle.
     */
    private var rainStarted = false
    /**
     * Assigned in onEnter from loadSkeletonForActor and null before that, so every use goes
     * through the nullable coffeeSpine.
     */
    private var coffeeSprite: SpineActor? = null

    private val coffeeSpine: SpineObject?
        get() = coffeeSprite?.spine

    /**
     * Track 0 loops idle and track 1 loops idle_walk at alpha 0, so onUpdate can fade the walk in
     * with speed; the 0.5 default mix blends animation changes.
     */
    private fun setupCoffeeSpine(it: SpineActor) {
        coffeeSpine?.setDefaultMix(0.5f)
        coffeeSpine?.setAnimation(0, "idle", true)
        coffeeSpine?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
    }

    private val idleAnimations = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    /**
     * Predicate for removeActions: it matches queued coffee idles but not sit, get-up or movement
     * actions.
     */
    private fun isCoffeeAction(it: ScriptAction): Boolean {
        return it is CoffeeAction
    }

    /**
     * Plays one named animation once on track 0; update advances that track and the action's own
     * time each frame.
     */
    inner class CoffeeAction(private val animName: String): ScriptAction() {
        private val actionLabel = "action($animName)"
        override fun getActionName(): String = actionLabel

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            queue.setAnimation(0, animName, false)
        }
    }

    inner class GetUpAction(): ScriptAction() {
        private val actionLabel = "getup"
        override fun getActionName(): String = actionLabel

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            // The cup goes back on track 2 first; addAnimation then queues bench_sit behind the
            // current track-0 animation instead of replacing it.
            addCoffeeCup(2)
            queue.addAnimation(0, AnimationData("bench/bench_sit", false, false, true))
        }
    }

    inner class SitAction(): ScriptAction() {
        private val actionLabel = "sit"
        override fun getActionName(): String = actionLabel

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            queue.setAnimation(0, "bench/bench_sit", false)
        }
    }

    override fun canStart(): Boolean {
        // The scene may only start while sceneState reports calm.
        return scene.isCalm()
    }

    override fun selectNextAction() {
        // Leaving wins over idling; with elapsedSeconds above 180, grandpa leaves even without
        // rain.
        if (rainStarted || elapsedSeconds > MAX_COFFEE_DURATION) {
            enqueueCommand(GetUpAction())
            enqueueCommand(MoveBehavior(2))
            enqueueCommand(IdleScript())
            enqueueCommand(leaveAction())
            enqueueCommand(StopScript())
        } else {
            // The random index starts at 1, so bench_sit is never picked here, only the three
            // coffee animations.
            enqueueCommand(CoffeeAction(idleAnimations[random.nextInt(1, 4)]))
        }
    }

    override fun onEnter() {
        super.onEnter()
        coffeeSprite = loadSkeletonForActor("cup_of_coffee", "idle", 1f) {
            setupCoffeeSpine(it)
        }
    }

    private fun addCoffeeCup(trackIndex: Int) {
        baseActor.attachProp(trackIndex, 1, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
    }

    /**
     * Only "rain" is handled: it sets the flag, drops the pending coffee idles so the run is not
     * stuck behind them, and queues the run.
     */
    fun handleRainEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                rainStarted = true
                controller.removeActions(::isCoffeeAction)
                enqueueCommand(AnimationAction("run"))
            }
        }
    }

    override fun onDispose() {
        coffeeSprite?.dispose()
        baseActor.removeProp("cup_of_coffee")
        runner.removeListener(this)
        runner.setState("grandpa_coffee")
        super.onDispose()
    }

    override fun onEvent(event: Any?) {
        // Every delivered event is cast to EventBus.Event; onStart subscribes only to "rain".
        handleRainEvent(event as EventBus.Event)
    }

    override fun onStart() {
        params.setEnabled(false)
        setActorDirection(1)
        val bench = landscapeContext.getBench()
        // The seat x comes from the bench for this body; y is fixed at 65.
        val position = Vector2(bench.getSeatX(getBody()), 65f)
        when {
            // With flag 1, moveToOffset is called directly; otherwise grandpa waits a random delay
            // and walks there as a queued MoveBehavior.
            hasFlag(1) -> {
                moveToOffset(34, position)
            }
            else -> {
                setRandomDelay()
                enqueueCommand(MoveBehavior(34, MoveBehavior.MoveType.MOVE_OFFSET).also { it.setOffset(position) })
            }
        }
        enqueueCommand(SitAction())
        enqueueCommand(CoffeeAction("coffee/idle_sniff"))

        addCoffeeCup(2)
        // After the cup is attached, the scene subscribes and posts a sticky COFFEE_EVENT with
        // itself as source.
        runner.subscribe("rain", this)
        runner.send(
            EventBus.Event(
                COFFEE_EVENT,
                this,
                sticky = true
            )
        )
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        // Walk alpha is speed / 1.5 clamped to 0..1, so a length of 0.75 gives 0.5 and anything
        // from 1.5 up gives 1.
        coffeeSpine?.state?.getCurrent(1)?.setAlpha(Math.min(Math.max(params.getVelocity().getLength() / 1.5f, 0f), 1f))
    }

    override fun getTurnAnimation(walkAnim: String, z: Boolean): String? {
        // While on bench_sit, z true turns through rotation/0 and false returns null; other
        // animations use the base rule.
        if (walkAnim == "bench/bench_sit") {
            return when (z) {
                true -> "rotation/0"
                else -> null
            }
        }
        return super.getTurnAnimation(walkAnim, z)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Order matters: bench_sit to itself gets 0.1 before the next rule could return 0;
        // entering bench_sit or idle_sniff from anything else cuts over with 0.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (listOf("bench/bench_sit", "coffee/idle_sniff").contains(next)) return 0f
        return super.getTransitionDuration(cur, next)
    }

    companion object {
        private const val MAX_COFFEE_DURATION = 180f
        private const val COFFEE_EVENT = "grandpa_coffee"
    }
}

// The spellings this file uses for members written under other names.
private fun ScriptSpineActor.leaveAction() = createWanderScript()
private fun ScriptSpineActor.getBody() = actor
private fun ScriptSpineActor.Controller.removeActions(predicate: (ScriptAction) -> Boolean) = removeIf(predicate)
private fun ScriptSpineActor.Params.getVelocity() = velocity
private fun Vector2.getLength() = length
private fun VillageArena.getBench() = benchController
private fun MoveBehavior.setOffset(offset: Vector2) { this.offset = offset }
/**
 * Forwards all ten arguments unchanged to placeProp.
 */
private fun BaseActor.attachProp(track: Int, layer: Int, name: String, attachment: String?, mass: Float, scale: Float, offset: Vector2, shift: Vector2, angBias: Float, mixDuration: Float) = placeProp(track, layer, name, attachment, mass, scale, offset, shift, angBias, mixDuration)
private val GrandpaBaseScene.scene get() = sceneState
