// Stand-in for the engine's wind model: follows the landscape context's wind speed; while it
// plays, each change of speed dispatches the model on events.
package wind

import rs.core.event.Signal
import yo.lib.mp.gl.landscape.context.LandscapeContext

class WindModel {
    val events = Signal()
    var speed = 0f
        private set
    private var context: LandscapeContext? = null
    private val listener: (Any?) -> Unit = { update() }

    var isPlaying = false
        set(value) {
            field = value
            if (value) update()
        }

    fun attach(context: LandscapeContext) {
        this.context = context
        speed = context.windSpeed
        context.onChange.add(listener)
    }

    private fun update() {
        val c = context ?: return
        if (!isPlaying || c.windSpeed == speed) return
        speed = c.windSpeed
        c.trace("wind speed $speed")
        events.dispatch(this)
    }

    fun dispose() {
        context?.onChange?.remove(listener)
        context = null
        events.removeAll()
    }
}
