// Stand-in for the engine's quad: a filled rectangle of one colour (0xRRGGBB) that can hold
// children. Nothing is drawn.
package rs.lib.mp.pixi

open class Quad : DisplayObjectContainer() {
    var color = 0xffffff
}
