/*
 * A house display object that holds one lantern and tilts it with the wind of its
 * HorseBridgeScene. Once initialised, it reads the scene's wind model and listens to its events
 * until disposed. On each event it works out a new tilt from the wind speed, then makes every
 * Lantern child re-read it for its pendulum.
 */
package app.house

import kotlin.math.abs
import landscape.DisplayObject
import app.bridge.HorseBridgeScene
import math.MathUtil
import rs.core.event.EventListener

class House: DisplayObject("house_mc") {

    private val listener = object : EventListener {
        // The tilt must be updated before the lanterns refresh, because each lantern reads it from
        // this house.
        override fun onEvent(value: Any?) {
            updateTilt()
            for (c in children) {
                (c as? Lantern)?.refresh()
            }
        }
    }

    init {
        val lantern1 = Lantern("lantern" + 1 + "_mc")
        add(lantern1)
    }

    private fun computeTilt(): Float {
        val windModel = (landscape as HorseBridgeScene).windModel
        var d = windModel.speed

        val windThreshold = 8f
        // This clamps the speed to plus or minus 8 before damping; for example, -12 becomes -8 and
        // 5 stays 5.
        if (windThreshold < abs(d)) {
            d = if (d > 0) windThreshold else -windThreshold
        }
        d = MathUtil.damp(d, 3f)
        return d
    }

    private fun updateTilt() {
        tilt = computeTilt()
    }

    /**
     * Wind-derived base tilt applied to each lantern's stick pendulum.
     * Read-only from outside; changes only via updateTilt().
     */
    var tilt: Float = 0f
        private set

    override fun onInit() {
        updateTilt()
        (landscape as HorseBridgeScene).windModel.events.add(listener)
    }

    override fun onLayout() {
    }

    override fun onDispose() {
        (landscape as HorseBridgeScene).windModel.events.remove(listener)
    }

    companion object {

    }
}
