// Stand-in for the engine's landscape info: the id of a landscape and its stored attributes.
package yo.lib.mp.model.landscape

open class LandscapeInfo(var id: String? = null) {
    val attributes = mutableMapOf<String, Any?>()

    /** The stored JSON value of attribute [key], or null. */
    fun getJson(key: String): Any? = attributes[key]

    /** Stores [value] (a JSON value) as attribute [key]; null removes it. */
    fun setAttribute(key: String, value: Any?) {
        if (value == null) attributes.remove(key) else attributes[key] = value
    }
}

/** What changed in a LandscapeInfo. */
open class LandscapeInfoDelta(val all: Boolean = false)
