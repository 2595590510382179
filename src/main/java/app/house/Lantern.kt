package app.house

import kotlin.random.Random
import landscape.DisplayObject
import motion.Pendulum
import layers.ImageLayer
import rs.core.severe
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * A swinging lantern whose stick is a pendulum. The pendulum leans against its parent House's
 * tilt. The lantern also switches its on and off images whenever the landscape's light changes.
 */
class Lantern(path: String): DisplayObject(path){

    init {
        val body = ImageLayer("body_mc", 400f)
        add(body)
    }

    override fun onInit() {
        stick = Pendulum(mc)
        // The length factor falls between 0.7 and 1.0, so the length is at least 5.6 and below 8.
        stick.setLength((0.3f * Random.nextFloat() + 0.7f) * 8f)
        stick.setDamping(0.98f)
        updateStick()
    }

    override fun onDispose() {
        stick.dispose()
    }

    private fun updateLight() {
        if (mc == null) {
            severe("Lantern.updateLight(), mc missing");
            return
        }
        val lightState = context.light
        val light = lightState.isOn()
        val on = container.getChildByName("on_mc")
        val off = container.getChildByName("off_mc")
        val scale = 400f
        if (light) {
            on.visible = true
            off.visible = false
            addEffect(on, scale, "light");
        } else {
            on.visible = false
            off.visible = true
            applyColor(off, scale)
        }
    }

    /**
     * The light is redrawn only when the delta covers everything or the light itself.
     */
    override fun onUpdate(delta: LandscapeContextDelta) {
        if (!delta.all && !delta.light) {
            return
        }
        updateLight()
    }

    private lateinit var stick: Pendulum

    /**
     * This must be called only after onInit has run, since stick is lateinit and reading it
     * earlier throws.
     */
    fun refresh(){
        updateStick()
    }

    private fun updateStick(){
        // The parent must be a House, or the cast throws; a tilt of 3 gives an angle of -3.
        val tilt = (parent as House).tilt
        stick.setAngle(-tilt);
    }

    companion object {

    }
}
