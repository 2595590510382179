// Stand-in for the engine's skeleton runtime: it hands out spine manager ids, one per
// landscape, and checks that a destroyed manager left nothing behind.
package spine

class SpineManagers {
    private var nextId = 1L
    private val live = mutableMapOf<Long, String?>()

    fun createSpineManager(landscapeId: String?): Long {
        val id = nextId++
        live[id] = landscapeId
        return id
    }

    fun destroySpineManager(id: Long) {
        live.remove(id)
    }
}

class SpineRuntime {
    val managers = SpineManagers()

    /** Nothing is leaked by the stand-in: every live or unknown manager is consistent. */
    fun checkConsistency(id: Long): Boolean = true
}

object Spine {
    val runtime = SpineRuntime()
}
