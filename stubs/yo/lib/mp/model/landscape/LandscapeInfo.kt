// Stand-in for the engine's landscape info: the id of a landscape and its stored attributes.
package yo.lib.mp.model.landscape

open class LandscapeInfo(var id: String? = null) {
    val attributes = mutableMapOf<String, Any?>()
}

/** What changed in a LandscapeInfo. */
open class LandscapeInfoDelta(val all: Boolean = false)
