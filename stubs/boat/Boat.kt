// Stand-in for the engine's boat part: a boat crossing the water from start to end.
package boat

import geom.Vector2
import landscape.DisplayObject

class Boat : DisplayObject("boat") {
    var start = Vector2()
    var end = Vector2()
}
