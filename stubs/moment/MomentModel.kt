// Stand-in for the engine's moment model: the time of a location, live or fixed. It must be
// disposed while its location still stands.
package moment

import location.Location

class MomentModel(val location: Location, val name: String) {
    class Time {
        var isLive = false
    }

    @JvmField val time = Time()
    var isDisposed = false
        private set

    fun dispose() {
        check(!location.isDisposed) { "$name: location disposed before its moment" }
        isDisposed = true
    }
}
