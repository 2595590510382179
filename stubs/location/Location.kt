// Stand-in for the engine's geo location model: an id, its resolved id and info, and a signal
// that dispatches on each change. select() stands for the engine resolving a location.
package location

import rs.core.event.Event
import rs.core.event.Signal

class LocationManager

class LocationInfo(val name: String)

class Location(val manager: LocationManager, val name: String) {
    class Options {
        @JvmField var enabled = false
    }

    @JvmField val options = Options()
    @JvmField val onChange = Signal()
    var id: String? = null
        private set
    var resolvedId: String? = null
        private set
    var info: LocationInfo? = null
        private set
    var isDisposed = false
        private set

    fun select(id: String, info: LocationInfo?) {
        this.id = id
        resolvedId = id
        this.info = info
        onChange.dispatch(Event("change"))
    }

    fun dispose() {
        isDisposed = true
        onChange.removeAll()
    }
}
