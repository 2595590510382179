// Stand-in for the engine's app host: its model holds the location manager.
package host

import location.LocationManager

object Host {
    class Model {
        val locationManager = LocationManager()
    }

    val model = Model()
}
