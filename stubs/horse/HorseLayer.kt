// Stand-in for the engine's flat horse layer: a horse clip [name] shown at its frames, in front of
// [anchorName].
package horse

import landscape.DisplayObject

class HorseFrame {
    var visible = false
    var flipped = false
    var time = 0f
    var x = 0f
    var y = 0f
}

class HorseLayer(name: String, val anchorName: String) : DisplayObject(name) {
    var frames: List<HorseFrame> = emptyList()
    var width = 0f
}
