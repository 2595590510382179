// Stand-in for the engine's balloon layer: balloons of clip [name] rising from baseY behind
// [anchorName].
package balloons

import landscape.DisplayObject

class BalloonLayer(name: String, val anchorName: String) : DisplayObject(name) {
    var baseY = 0f
}
