package village

import animal.script.AnimalBase
import app.scene.walk.WalkMap
import random.RandomSource
import scene.PlayableScene
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A walk-scene root: the nav point a walk scene leads to, the owner it belongs to, how long it
 * waits before its targets are taken, and the targets (up/down transitions) that lead on from it.
 */
open class SceneRoot(val navIndex: Int) {
    var owner: Any? = null
    var delay = 0f
    var targets: Array<Target> = emptyArray()

    /** As a walk target: the level (zone) the place lies on. */
    var levelId = WalkMap.Zone.NONE
    private var x = Float.NaN
    private var z = Float.NaN
    private var facing = 0
    private var waypoint = false
    private var skipTurn = false
    private var run = false
    private var exact = false
    private var useDirection = false
    private var offsets: Array<Float> = emptyArray()
    private var seats: Array<Slot> = emptyArray()

    /** A walk target at world x [x]. */
    constructor(x: Float) : this(-1) {
        this.x = x
    }

    /** A walk target at world x [x] on level [zone]. */
    constructor(x: Float, zone: WalkMap.Zone) : this(x) {
        levelId = zone
    }

    /** The direction the actor faces on arrival; 0 keeps its facing. */
    val direction: Int
        get() = facing

    /** The target has a place to walk to; one without a place is only turned to. */
    val isWalkTarget: Boolean
        get() = !x.isNaN()

    val walkMode: String
        get() = if (run) "run" else "walk"

    /** The target is only a point on the way to another one. */
    val isWaypoint: Boolean
        get() = waypoint

    /** The seats of the place. */
    val slots: Array<Slot>
        get() = seats

    /** The walk stops exactly on the place. */
    val stopMode: Boolean
        get() = exact

    /** The walk may turn the actor. */
    val turnMode: Boolean
        get() = !skipTurn

    fun setDirection(direction: Int) {
        facing = direction
    }

    fun setWorldX(x: Float) {
        this.x = x
    }

    fun setTargetZ(z: Float) {
        this.z = z
    }

    fun setWaypoint(waypoint: Boolean) {
        this.waypoint = waypoint
    }

    fun setSkipTurn(skip: Boolean) {
        skipTurn = skip
    }

    open fun setRun(run: Boolean) {
        this.run = run
    }

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setUseDirection(use: Boolean) {
        useDirection = use
    }

    /** The x range of the place, relative to its x: the walk ends at a random x in it. */
    fun setOffsets(offsets: Array<Float>) {
        this.offsets = offsets
    }

    fun setSlots(slots: Array<Slot>) {
        seats = slots
    }

    /**
     * The x of the place for an actor facing [direction]: within the offsets range when one is
     * set, mirrored for an actor facing left when the target uses the direction.
     */
    fun getWorldX(landscape: PlayableScene?, direction: Int): Float {
        if (offsets.size < 2) return x
        val offset = offsets[0] + (offsets[1] - offsets[0]) * RandomSource.DefaultRandom.nextFloat()
        return x + if (useDirection && direction == 1) -offset else offset
    }

    /** The z of the place; without one, the depth of its level for an animal, else the z of [script]'s actor. */
    fun getWorldZ(script: ScriptSpineActor): Float = when {
        !z.isNaN() -> z
        levelId != WalkMap.Zone.NONE && script.actor is AnimalBase -> (script.actor as AnimalBase).levelMap.findLevel(levelId).worldZ()
        else -> script.actor.worldZ
    }

    /** Where [script]'s actor walks to: (x, z). */
    fun resolvePoint(script: ScriptSpineActor): Pair<Float, Float> =
        Pair(getWorldX(script.landscape, script.direction2), getWorldZ(script))

    /** Puts [actor] on the place at once, facing the target's direction. */
    fun placeActor(actor: LandscapeActor) {
        if (!x.isNaN()) actor.worldX = x
        if (!z.isNaN()) actor.worldZ = z
        if (facing != 0) actor.direction = facing
    }

    fun attach(actor: LandscapeActor) = placeActor(actor)

    /** A numbered seat of a place. */
    class Slot(val index: Int)

    /**
     * A way on from a root: [direction] 3 goes up and 4 goes down, taken when the actor faces
     * [facing]; [ANY_FACING] takes it whatever the facing.
     */
    class Target(val direction: Int, val facing: Int = ANY_FACING) {
        /**
         * The defaults form of the constructor: bit 1 of [defaults] set means [facing] was left
         * out and takes its default; [marker] is unused.
         */
        constructor(direction: Int, facing: Int, defaults: Int, marker: Any?) :
            this(direction, if (defaults and 2 != 0) ANY_FACING else facing)

        override fun toString() = "Target(direction=$direction, facing=$facing)"

        /** The target is taken by an actor facing [direction]. */
        fun matches(direction: Int): Boolean = facing == ANY_FACING || facing == direction

        companion object {
            const val ANY_FACING = 0
        }
    }

    override fun toString() =
        "SceneRoot(navIndex=$navIndex, delay=$delay, targets=${targets.joinToString(prefix = "[", postfix = "]")})"
}
