// Stand-in for the engine's pointer event: a touch or click at (x, y) on the screen, as actors'
// onTap signals dispatch it.
package rs.lib.mp.pixi

class RsMotionEvent(val x: Float = 0f, val y: Float = 0f)
