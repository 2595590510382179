package movement

/**
 * A meeting point of the scripts of a pair scene: it ends once every running partner in the
 * script's active set has reached its own sync point with the same count or has left the pair
 * (its own active set no longer holds this script).
 */
class SyncAction : ScriptAction() {
    private var index = 0

    override fun begin() {
        index = script!!.reachSync()
        update(0f)
    }

    override fun update(dt: Float) {
        val s = script!!
        if (s.activeSet.all { it.hasReachedSync(index) || s !in it.activeSet }) finish()
    }
}
