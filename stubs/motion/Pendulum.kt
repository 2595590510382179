// Stand-in for the engine's pendulum: swings a clip; here it keeps its settings and turns the
// clip to the angle it is given.
package motion

import rs.lib.mp.pixi.DisplayObject

class Pendulum(val target: DisplayObject?) {
    var length = 1f
        private set
    var damping = 1f
        private set
    var angle = 0f
        private set
    var isDisposed = false
        private set

    fun setLength(value: Float) {
        length = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setAngle(value: Float) {
        angle = value
        target?.rotation = value
    }

    fun dispose() {
        isDisposed = true
    }
}
