// Stand-in for the weather UI controller: its stage and a model holding the current location.
package app.weather.view

import location.Location
import rs.lib.mp.ui.Stage

class WeatherController(val stage: Stage, location: Location) {
    class LocationRef(private val location: Location) {
        fun get(): Location = location
    }

    class Model(location: Location) {
        @JvmField val locationRef = LocationRef(location)
    }

    @JvmField val model = Model(location)
    var layoutCount = 0
        private set

    fun updateLayout() {
        layoutCount++
    }
}
