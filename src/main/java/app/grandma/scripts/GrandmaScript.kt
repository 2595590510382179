package app.grandma.scripts

import app.actor.SpineActor
import character.BaseActor
import events.EventBus
import script.Action
import script.DelayActions
import village.ScriptSpineActor
import village.VillageArena

/**
 * The base of grandma's scripts: a script on the grandma actor that can bring her out of the house
 * (setPhase) and back in (createWanderScript).
 */
abstract class GrandmaScript(name: String) : DelayActions(name) {
    val grandma: Actor
        get() = actor as Actor

    fun setActorDirection(dir: Dir) = setActorDirection(dir.value)

    // The spellings grandma's scripts use for members of the script base.
    val eventBus: EventBus get() = runner
    override val baseActor: Actor get() = grandma
    val timeSeconds: Float get() = elapsedSeconds
    fun command(action: Action) = enqueueCommand(action)
    fun callback(callback: (Action) -> Unit) = addCallbackNow(callback)
    fun createIdleCommand(): Action = createWanderScript()
    val grandmaActor: Actor get() = grandma
    val village: VillageArena get() = landscapeContext
    val owner: Actor get() = grandma
    fun addAction(action: Action) = enqueueCommand(action)
    fun playScriptAnimation(name: String) = addPlayAnimation(name)
    fun setFlags(flags: Int) { this.flags = flags.toUInt() }
    @JvmName("debugLogging") fun setDebugLogging(on: Boolean) { isDebugLogging = on }

    /** Actors the script needs loaded: adding one loads it. */
    val waitingActors = WaitingActors()

    class WaitingActors { operator fun plusAssign(actor: SpineActor) { actor.loadAsync() } }

    // The hooks of the script base under the names grandma's scripts override.
    override fun onStart() = doStart()
    open fun doStart() {}
    override fun onStop() {
        super.onStop()
        doFinish()
    }
    open fun doFinish() = onFinish()
    open fun onFinish() {}
    override fun onLoad() = onLoaded()
    open fun onLoaded() {}
    override fun onUpdate() = onFrame()
    open fun onFrame() = onThink()
    open fun onThink() = execute()
    protected open fun execute() = onActionsDone()
    open fun onActionsDone() {}
    override fun getTransitionDuration(cur: String, next: String): Float = getTransitionTime(cur, next)
    open fun getTransitionTime(cur: String, next: String): Float = super.getTransitionDuration(cur, next)
    override fun getWalkAnimation(anim: String, playing: Boolean): String? = getWalkOverride(anim, playing)
    open fun getWalkOverride(walkAnim: String, playing: Boolean): String? = super.getWalkAnimation(walkAnim, playing)
    override fun shouldSkipAnimation(baseAnim: String): Boolean = isBaseAnimAllowed(baseAnim)
    open fun isBaseAnimAllowed(baseAnim: String): Boolean = isBlockedAnim(baseAnim)
    open fun isBlockedAnim(baseAnim: String): Boolean = matchesBaseAnim(baseAnim)
    open fun matchesBaseAnim(baseAnim: String): Boolean = super.shouldSkipAnimation(baseAnim)

    /** The bus delivers its events here. */
    open fun onEvent(e: EventBus.Event) {}

    override fun onEvent(e: Any?) = onEvent(e as EventBus.Event)

    /** Grandma comes out of the house the [phase]th way: she is spawned at the door and her way out plays. */
    fun setPhase(phase: Int) {
        addCallbackNow { grandma.spawn() }
        moveToOffset(2)
        enqueueCommand(BaseActor.HomeExitScript(grandma, phase))
    }

    /** After the scene grandma goes back into the house. */
    override fun createWanderScript(): Action = HomeEntry()

    /**
     * Loads skeleton [name] as an actor of its own at [scale], measured in its [animation];
     * [onLoaded] gets it once loaded. The script disposes it when it no longer needs it.
     */
    fun loadSkeletonForActor(name: String, animation: String, scale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
        val loaded = SpineActor(actor.landscapeView)
        loaded.name = name
        loaded.skeletonName = name
        loaded.scale = scale
        loaded.initialAnimation = animation
        loaded.loadAsync(onLoaded)
        return loaded
    }

    /** Grandma goes in: her way in plays with the door's, then she is taken off the scene. */
    private inner class HomeEntry : DelayActions.Behavior() {
        override fun play() {
            grandma.direction = Dir.LEFT.value
            queue.setAnimation(0, "home_in", false)
            grandma.arena.doorController.playAnimation("open_home_in", params.timeScale())
        }

        override fun onFinish() {
            grandma.resetActor()
        }
    }
}

// The spellings grandma's scripts use for the actor of a script and for the fields of an event.
val ScriptSpineActor.displayActor: SpineActor get() = actor
val EventBus.Event.target: ScriptSpineActor? get() = source as ScriptSpineActor?
val EventBus.Event.value: Int get() = code
