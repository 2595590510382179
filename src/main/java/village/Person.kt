package village

import app.scene.walk.WalkMap
import script.Action

/**
 * A role: a place in a scene (a walk target) and the script that whoever takes the place runs
 * there (createScript). Its placement tells the role's script where and how to stand.
 */
open class Person : SceneRoot {
    constructor() : super(-1)

    constructor(x: Float, zone: WalkMap.Zone) : super(x, zone)

    /** The nav spot the role is placed at (-1: none). */
    var spotId = -1
        private set
    var isExclusive = false
        private set
    var layer = 0
        private set
    var radius = 0f
        private set
    var priority = 0
        private set

    /** The script run at the place; the base role has none to run, so its script ends at once. */
    open fun createScript(): Action = createAction()

    // The same hook under the names some roles override.
    open fun createAction(): Action = createState()

    open fun createState(): Action = getHost()

    open fun getHost(): Action = getActionListener()

    open fun getActionListener(): Action = getScript() as Action

    open fun getScript(): scripting.Script = createTask()

    protected open fun createTask(): Action = object : Action() {
        override fun onStart() = finish()
    }

    /** The place can be taken now. */
    open fun isAvailable(): Boolean = true

    fun setSpotId(id: Int) {
        spotId = id
    }

    fun setWorldZ(z: Float) = setTargetZ(z)

    fun setExclusive(exclusive: Boolean) {
        isExclusive = exclusive
    }

    fun setLayer(layer: Int) {
        this.layer = layer
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    // The direction under the getter name some scenes call.
    @JvmName("directionValue") fun getDirection(): Int = direction
}
