// Stand-in for the engine's trace line: a display object that draws an actor's path through
// the landscape projection. Nothing is drawn; colour, alpha and thickness are kept.
package rs.lib.mp.pixi

import app.landscape.Projection

class TraceLine(val projector: Projection, val container: DisplayObjectContainer) : DisplayObject() {
    var color = 0
    private var thickness = 1f

    fun setThickness(value: Float) {
        thickness = value
    }
}
