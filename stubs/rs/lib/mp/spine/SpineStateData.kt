// Stand-in for the engine's skeleton state data: the animations' lengths and the events
// registered on them. Every animation lasts defaultDuration (1 s), or longer when an event is
// registered later in it: then it lasts until one frame (1/30 s) after its last event.
package rs.lib.mp.spine

class SpineStateData {
    var defaultDuration = 1f
    private val events = mutableMapOf<String, MutableList<Pair<Float, String>>>()

    /** Registers event [name] at [frame] (30 per second) of [animation]. */
    fun addEvent(animation: String, frame: Int, name: String) {
        events.getOrPut(animation) { mutableListOf() }.add(frame / 30f to name)
    }

    fun duration(animation: String): Float {
        val last = events[animation]?.maxOfOrNull { it.first } ?: return defaultDuration
        return maxOf(defaultDuration, last + 1f / 30f)
    }

    fun eventTimes(animation: String?): FloatArray = events[animation]?.map { it.first }?.toFloatArray() ?: FloatArray(0)

    fun eventNames(animation: String?): Array<String> = events[animation]?.map { it.second }?.toTypedArray() ?: arrayOf()
}
