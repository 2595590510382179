/*
 * Shows the current location name as a scaled text label and moves it when the landscape context
 * changes.
 */
package app.terminal

import landscape.DisplayObject
import text.TextField
import text.TextFieldFactory
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class LabelScript : DisplayObject() {
    private lateinit var txt: TextField

    override fun onUpdate(delta: LandscapeContextDelta) {
        // Full or location updates reset text and position; light-only updates just run the
        // post-positioning step.
        if (delta.all || (delta.location != null)) {
            positionLabel()
        }
        else if (delta.light) {
            afterPositioning()
        }
    }

    override fun onFinish() {
    }

    private fun afterPositioning() {

    }

    override fun createLabel() {
        val fontStyle = checkNotNull(model.fontStyle)
        txt = TextFieldFactory.create(fontStyle)
        txt.name = "label_mc"
        val fontSize = fontStyle.size
        // Makes the font render at 18 * scale: font size 36 with scale 1 gives 0.5.
        val labelScale = 18 * scale / fontSize
        txt.setAlign(2)
        txt.scaleX = labelScale
        txt.scaleY = labelScale

        container.addChild(txt)
        positionLabel()
    }

    private fun positionLabel() {
        // Does nothing before the script has started.
        if (!isStarted) return
        val s = model.context.location.name
        txt.setText(s)
        // Centers the text horizontally on 403 * scale and puts its bottom edge at 70 * scale.
        txt.x = 403 * scale - txt.width * txt.scaleX / 2
        txt.y = 70 * scale - txt.height * txt.scaleY
        afterPositioning()
    }

}
