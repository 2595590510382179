package village

/**
 * A walk-scene root: the nav point a walk scene leads to, the owner it belongs to, how long it
 * waits before its targets are taken, and the targets (up/down transitions) that lead on from it.
 */
open class SceneRoot(val navIndex: Int) {
    var owner: Any? = null
    var delay = 0f
    var targets: Array<Target> = emptyArray()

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

        companion object {
            const val ANY_FACING = 0
        }
    }

    override fun toString() =
        "SceneRoot(navIndex=$navIndex, delay=$delay, targets=${targets.joinToString(prefix = "[", postfix = "]")})"
}
