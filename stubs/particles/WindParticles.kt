// Stand-in for the engine's wind-blown particles at [distance], spawned between spawnMin and
// spawnMax.
package particles

import landscape.DisplayObject

class WindParticles(val distance: Float) : DisplayObject("windParticles") {
    var spawnMin = 0f
    var spawnMax = 0f
    var density = 0f
    var speed = 0f
}
