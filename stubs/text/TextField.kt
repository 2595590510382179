// Stand-in for the engine's text field: a display object holding a line of text, its colour and
// alignment. Nothing is drawn; its size follows the text (a fixed advance per character times
// the font size, one line high).
package text

import rs.lib.mp.pixi.DisplayObject

class TextField(val font: FontStyle) : DisplayObject() {
    private var content = ""
    private var align = 0
    var color = 0xffffff

    fun getText(): String = content

    fun setText(value: String) {
        content = value
    }

    fun setAlign(value: Int) {
        align = value
    }

    /** Text fields size themselves to their text; a set width or height is ignored. */
    override var width: Float
        get() = content.length * ADVANCE * font.size
        set(value) {}

    override var height: Float
        get() = if (content.isEmpty()) 0f else font.size
        set(value) {}

    companion object {
        /** Advance of one character, as a share of the font size. */
        const val ADVANCE = 0.5f
    }
}
