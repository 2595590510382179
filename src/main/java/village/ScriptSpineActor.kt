package village

import app.actor.AnimationData
import app.actor.SpineActor
import app.cats.ScriptPairSync
import character.BaseActor
import events.EventBus
import geom.Vector2
import movement.AnimationAction
import movement.DelayAction
import movement.RunScript
import movement.ScriptAction
import movement.StopScript
import navigation.NavGraph
import random.RandomSource
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.PlayableScene
import script.Action
import sound.SoundHandle
import time.Clock
import yo.nativeland.village.ActivityResult
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * A script that drives one actor: it runs a queue of actions frame by frame on the actor that
 * runs it. Starting it runs onSetup, then onEnter, then the actions queued so far; once the queue
 * first runs empty, onStart queues the script's own work. From then on, whenever the queue is
 * empty, the injected AI (a pair scene's thinking) or else onFirstIdle (the first time) and
 * onUpdate decide what comes next. update(delta) runs on every frame. The script ends when a
 * StopScript in its queue is reached (onScriptFinished) or when it is cancelled.
 */
open class ScriptSpineActor(val scriptId: String = "script") : Action(), EventBus.EventListener {
    /** The actor this script runs on. */
    val actor: SpineActor
        get() = host as? SpineActor ?: error("script $scriptId runs on no actor")

    val spineObject: SpineObject
        get() = actor.spine

    /** The same as [actor]. */
    val displayActor: SpineActor
        get() = actor

    /** The same as [actor]. */
    val spineActor: SpineActor
        get() = actor

    /** The same as [spineObject]. */
    val spine: SpineObject
        get() = spineObject

    val landscape: PlayableScene
        get() = actor.landscape

    val landscapeView
        get() = actor.landscapeView

    val landscape2
        get() = actor.landscapeView

    /** Plays animations on the tracks of the actor's skeleton. */
    open val queue: SpineAnimator by lazy { getSpineState() }

    /** Makes the animator of [queue]; a script may hand out its own (WoodcutterScene). */
    open fun getSpineState(): SpineAnimator = SpineAnimator(this)

    /** The same as [queue]. */
    val tracks: SpineAnimator get() = queue

    val controller = Controller()
    val params = Params()
    val sensor = Sensor()

    /** The partner scripts of the pair scene this script is in; SyncAction waits for them. */
    val activeSet = ActiveSet()

    /** The bus the scripts of the actor's landscape talk on. */
    val runner: EventBus
        get() = busOf(actor.landscape)

    /** The arena of the village the actor lives in. */
    val landscapeContext: VillageArena
        get() = (landscape as VillageLandscape).arena

    /** The walk graph of the arena: nav point i stands at `nav.getPoint(i).position`. */
    val nav: NavGraph
        get() = landscapeContext.navGraph

    /** The actor as a human actor (grandpa, grandma). */
    open val baseActor: BaseActor
        get() = actor as BaseActor

    /** True once the script was asked to finish (requestFinish). */
    var stopRequested = false
        private set

    var flags: UInt = 0u

    /** The activity (scene) the actor is on its way to while this script runs. */
    var sceneName: String? = null

    /** The pair scene this script plays in; setting one starts it. */
    var interaction: ScriptPairSync? = null
        set(value) {
            field = value
            value?.start()
        }

    var isDebugLogging = false
    var isInteracting = false

    /** Sideways offset (world units) of a walk, to the right of the facing. */
    var offsetTime = 0f

    val random: Random
        get() = RandomSource.DefaultRandom

    /** The id of the landscape's season ("summer", "winter", ...). */
    val locale: String
        get() = actor.context.season.id

    val elapsedSeconds: Float
        get() = (Clock.now() - startTime) / 1000f

    /** The direction the actor faces. */
    val direction2: Int
        get() = actor.direction

    /** The actor's (x, z) on the ground. */
    val worldPosition: Vector2
        get() = Vector2(actor.worldX, actor.worldZ)

    /** Walking speed in world units per second. */
    open val speed: Float
        get() = actor.walkSpeed * actor.speedOrDefault

    /** The scene slot the script plays in, if any. */
    open val sceneRoot: SceneRoot?
        get() = null

    private var startTime = 0L
    private var started = false
    private var firstIdle = true
    private var ai: ((ScriptSpineActor) -> Unit)? = null
    private var walkActive = true
    private var syncReached = 0

    fun hasFlag(n: Int): Boolean = (flags and n.toUInt()) != 0u

    override fun doScriptStart() {
        startTime = Clock.now()
        val scene = sceneName
        if (scene != null && !actor.isActivity(scene)) actor.setGoingActivity(scene)
        if (!params.scale.isNaN()) actor.scale = params.scale
        controller.start()
        onSetup()
        actor.loadAsync { if (isRunning) onLoad() }
        onEnter()
    }

    override fun doScriptTick(delta: Long) {
        update(delta)
        if (isRunning) controller.run(delta)
    }

    override fun doScriptCancel() {
        onInterrupt()
    }

    override fun doScriptEnd() {
        controller.clear()
        super.doScriptEnd()
    }

    /** The skeleton of the actor is loaded. */
    open fun onLoad() {}

    /** Every frame, before the queue runs. */
    open fun update(delta: Long) {}

    /** The queue is empty and the script decides what comes next. */
    open fun onUpdate() {}

    /** The queue is empty for the first time after onStart. */
    open fun onFirstIdle() {
        onUpdate()
    }

    /** The script was cancelled. */
    open fun onInterrupt() = onCancel()

    /** The same hook under the name some scripts override. */
    protected open fun onCancel() {}

    /** Asks the script to end; it ends once the queued actions have run. */
    fun requestFinish() {
        stopRequested = true
        onRequestFinish()
    }

    open fun onRequestFinish() {
        onScriptFinished()
    }

    /** [action] is about to start. */
    open fun onStateChanged(action: ScriptAction) {}

    /** A move to nav node [node] has ended there. */
    open fun onDirectionSet(node: Int) {}

    override fun onEvent(e: Any?) {}

    open fun getTransitionDuration(cur: String, next: String): Float = getMixDuration(cur, next)

    /** The same hook under the name some scripts override (HorseScriptBase, SwimmingBehavior). */
    open fun getMixDuration(cur: String, next: String): Float = 0.2f

    /** An animation the skeleton does not have is skipped. */
    open fun shouldSkipAnimation(baseAnim: String): Boolean = !spineObject.hasAnimation(baseAnim)

    open fun isAvailable(): Boolean = true

    /** The walk animation to show instead of [anim] while [playing], or null for none. */
    open fun getWalkAnimation(anim: String, playing: Boolean): String? = null

    /**
     * The walk animation for a move [angle] degrees off the sideways line: sideways below 22.5,
     * diagonal ("45" toward the viewer, "from_45" away) below 67.5, else straight ("90"/"from_90").
     */
    open fun getAnimationName(angle: Float, isFront: Boolean): String {
        val name = when {
            angle < 22.5f -> "default"
            angle < 67.5f -> if (isFront) "45" else "from_45"
            else -> if (isFront) "90" else "from_90"
        }
        return actor.getFullAnimationName(name)
    }

    /** Playback speed factor of [name] on [track]. */
    open fun getAnimationSpeed(track: Int, name: String): Float = 1f

    /** The script's answer to a request to start activity [id]. */
    open fun onActivity(id: String): ActivityResult = ActivityResult.PASS

    /** What the actor does after leaving the scene. */
    open fun createWanderScript(): Action = DelayAction(0)

    fun enqueueCommand(action: Action) {
        controller.add(action)
    }

    /** Queues [script] as a sub-script on the same actor; [onDone] runs when it has ended. */
    fun runScript(script: Action, onDone: ((Action) -> Unit)? = null) {
        controller.add(RunScript(script, onDone))
    }

    // The same as runScript, under the names some scenes use.
    fun startChild(script: Action) = runScript(script)
    fun addStep(script: Action) = runScript(script)
    fun finishSetup(script: Action) = runScript(script)

    /** The same as setting [interaction]. */
    @JvmName("setInteractionOf") fun setInteraction(scene: ScriptPairSync?) { interaction = scene }
    fun setScene(scene: ScriptPairSync) { interaction = scene }

    /** The same as [actor]. */
    val targetActor: SpineActor get() = actor

    /** Queues [callback]; it runs when the queue reaches it, and the queue goes on at once. */
    fun addCallbackNow(callback: (Action) -> Unit) {
        controller.add(CallbackAction(callback))
    }

    fun addDelay(ms: Long) {
        controller.add(DelayAction(ms))
    }

    fun addDelay(ms: Int) = addDelay(ms.toLong())

    /** Queues a delay of up to [n] seconds. */
    fun setRandomDelay(n: Int = 1) = addDelay((random.nextFloat() * n * 1000f).toLong())

    fun addPlayAnimation(name: String) {
        controller.add(AnimationAction(name))
    }

    fun addPlayAnimationBlendless(name: String) {
        controller.add(AnimationAction(name).also { it.mixDuration = 0f })
    }

    fun addPlayAnimationFromStart(name: String) = addPlayAnimationBlendless(name)

    /** Queues the end of this script. */
    fun onScriptFinished() {
        controller.add(StopScript())
    }

    fun setActorDirection(direction: Int) {
        actor.direction = direction
    }

    /** Puts the actor straight onto nav point [node], moved by [offset] (x, z). */
    fun moveToOffset(node: Int, offset: Vector2 = Vector2(0f, 0f)) {
        actor.setWorldPositionXZ(nav.getPoint(node).position + offset)
    }

    /** Stops the actor where it is: no velocity, standing. */
    fun stopActor() {
        params.velocity.toArray().fill(0f)
        actor.stop()
    }

    /** A walk is under way (false while a turn plays): the movement params move the actor. */
    fun setActive(active: Boolean) {
        walkActive = active
    }

    fun getRelativeOffset(from: Vector2, to: Vector2): Vector2 = to - from

    /** A ground position (x, z) in the space walks are measured in. */
    fun toImageSpace(position: Vector2): Vector2 = Vector2(position)

    /** The turn to play when changing from [from] to [to], or null when the actor has none. */
    fun getAnimationSequence(from: String, to: String): Array<String>? {
        val turn = actor.getFullAnimationName("turn")
        return if (from == to || !actor.hasTurnAnimation()) null else arrayOf(turn)
    }

    fun playSequence(from: String, to: String, loop: Boolean): SpineTrackEntry? =
        queue.setAnimation(0, AnimationData(to, loop))

    /**
     * [ai], the thinking of [owner] (a pair scene), decides for this script whenever its queue is
     * empty, until it is extracted.
     */
    fun injectAI(owner: Any, ai: (ScriptSpineActor) -> Unit) {
        this.ai = ai
    }

    fun extractAI() {
        ai = null
    }

    fun removeAIIfCurrent(ai: (ScriptSpineActor) -> Unit): Boolean {
        if (this.ai != ai) return false
        extractAI()
        return true
    }

    internal fun reachSync(): Int = ++syncReached

    internal fun hasReachedSync(index: Int): Boolean = !isRunning || syncReached >= index

    /** Makes onStart run again once the queue is empty. */
    internal fun restart() {
        started = false
    }

    private fun think() {
        if (!started) {
            started = true
            onStart()
            return
        }
        val ai = ai
        if (ai != null) {
            ai(this)
            return
        }
        if (firstIdle) {
            firstIdle = false
            onFirstIdle()
            return
        }
        onUpdate()
    }

    /** The queue of actions: the head runs, the next starts once it has ended. */
    inner class Controller {
        private val actions = ArrayList<ScriptAction>()
        var isStarted = false
            private set

        val current: ScriptAction?
            get() = actions.firstOrNull()

        val size: Int
            get() = actions.size

        fun isEmpty(): Boolean = actions.isEmpty()

        fun toList(): List<ScriptAction> = actions.toList()

        fun add(action: Action) {
            actions.add(action as? ScriptAction ?: RunScript(action))
        }

        /** Queues [action] to run next, right after the running one. */
        fun addNext(action: Action) {
            actions.add(minOf(1, actions.size), action as? ScriptAction ?: RunScript(action))
        }

        /** Drops every queued action, cancelling the running one. */
        fun clear() {
            val list = actions.toList()
            actions.clear()
            list.forEach { if (it.isStarted && !it.isFinished) it.cancel() }
        }

        fun removeIf(predicate: (ScriptAction) -> Boolean) {
            val removed = actions.filter(predicate)
            actions.removeAll(removed)
            removed.forEach { if (it.isStarted && !it.isFinished) it.cancel() }
        }

        /** Clears the queue and stops running it until [start]. */
        fun reset() {
            isStarted = false
            clear()
        }

        fun start() {
            isStarted = true
        }

        /** Replaces whatever is queued with [action]. */
        fun switchTo(action: Action) {
            clear()
            add(action)
        }

        internal fun run(delta: Long) {
            var thought = false
            var updated = false
            var guard = 0
            while (isRunning && isStarted && guard++ < 1000) {
                val action = actions.firstOrNull()
                if (action == null) {
                    if (thought) return
                    thought = true
                    think()
                    continue
                }
                if (action.isFinished) {
                    actions.remove(action)
                    continue
                }
                if (!action.isStarted) {
                    onStateChanged(action)
                    action.script = this@ScriptSpineActor
                    if (action.host == null) action.host = actor
                    action.start()
                    continue
                }
                if (updated) return
                updated = true
                action.tick(delta)
                if (!action.isFinished) return
            }
        }
    }

    /** How the walks of this script move the actor: [velocity] in world units per second. */
    inner class Params {
        var inertiaMode = SpineActor.InertiaMode.INERTIA
        val velocity = Vector2()
        var animated = true

        /** The display scale the actor gets while the script runs (NaN: unchanged). */
        var scale = Float.NaN
            private set

        /** How fast, per second, the velocity follows a new one under inertia. */
        private var rate = 1f

        fun setRate(rate: Float) {
            this.rate = rate
        }

        fun setScale(scale: Float) {
            this.scale = scale
        }

        /**
         * Off while the actor sits (the bench scenes); the walks of the queue still move it and
         * set the velocity, which the scenes go on reading.
         */
        var isEnabled = true
            private set

        fun setEnabled(enabled: Boolean) {
            isEnabled = enabled
        }

        fun timeScale(): Float = config.AppConfig.timeScale

        /** Heads for [v] scaled by [timeScale]: at once, or under inertia gradually over [dt] seconds. */
        fun applyVelocity(v: Vector2, timeScale: Float, dt: Float) {
            val target = v * timeScale
            val k = if (inertiaMode == SpineActor.InertiaMode.INERTIA) minOf(1f, rate * dt * 10f) else 1f
            val values = velocity.toArray()
            values[0] += (target.x - values[0]) * k
            values[1] += (target.y - values[1]) * k
        }

        /** Moves the actor by the velocity over [dt] seconds while a walk is under way. */
        fun advance(dt: Float) {
            if (!walkActive) return
            actor.worldX += velocity.x * dt
            actor.worldZ += velocity.y * dt
        }
    }

    /** Plays the script's sounds: each is announced on the landscape's trace. */
    inner class Sensor {
        fun play(name: String, volume: Float = 1f) {
            actor.landscape.trace("${actor.name}: sound $name volume $volume")
        }

        fun play(sound: SoundHandle, volume: Float = 1f) {
            sound.play()
            play(sound.name, volume)
        }

        // The same as play, under the names the scripts use.
        fun playSound(name: String, volume: Float = 1f) = play(name, volume)
        fun playSound(sound: SoundHandle, volume: Float = 1f) = play(sound, volume)
        fun playSoundHandle(sound: SoundHandle) = play(sound)
        fun playSoundById(name: String) = play(name)
        fun playByName(name: String) = play(name)
    }

    /** The partner scripts; [pseudoZ] sets the depth override of all their actors. */
    inner class ActiveSet : LinkedHashSet<ScriptSpineActor>() {
        var pseudoZ = Float.NaN
            set(value) {
                field = value
                forEach { it.actor.pseudoZ = value }
            }

        override fun clear() {
            super.clear()
            syncReached = 0
        }
    }

    private class CallbackAction(private val callback: (Action) -> Unit) : ScriptAction() {
        override fun begin() {
            callback(this)
            finish()
        }
    }

    companion object {
        private val buses = WeakHashMap<PlayableScene, EventBus>()

        /** The bus of [landscape], made on first use. */
        fun busOf(landscape: PlayableScene): EventBus = buses.getOrPut(landscape) { EventBus() }
    }
}
