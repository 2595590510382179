/*
 * Image layer for the terminal scene that carries a LabelScript and adds snow, ground and light
 * effects.
 */
package app.terminal

import hash.NameHash
import layers.ImageLayer

class TerminalLandscape: ImageLayer("terminal_mc", 280f) {

    init {
        add(LabelScript())
    }

    override fun addAmbientEffects() {
        val isDark = model.light.isDark()

        val bodyMc = container.children.firstOrNull { it.nameHash == NameHash.of("body_mc") }
        // Snow gets an effect only when body_mc exists; ground uses body_mc or the whole
        // container.
        if (bodyMc != null) {
            container.children.firstOrNull { it.nameHash == NameHash.of("snow_mc") }?.let {
                addEffect(it, 280f, "snow")
            }
        }
        addEffect(bodyMc ?: container, 280f, "ground")

        val lightsMc = container.getChildByName("lights_mc")
        // lights_mc shows, and gets a light effect, only when dark.
        lightsMc.visible = isDark
        if (!isDark) return
        
        addEffect(lightsMc, 280f, "light")
    }

    companion object
}
