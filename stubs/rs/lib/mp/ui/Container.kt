// Stand-in for the engine's UI container: a display container laid out by a delegate, which
// finds its stage by walking up its parents. Nothing is laid out or drawn.
package rs.lib.mp.ui

import layout.LayoutDelegate
import rs.lib.mp.pixi.DisplayObjectContainer

open class Container(val layoutDelegate: LayoutDelegate) : DisplayObjectContainer() {
    var isInvalid = false
        private set

    fun getStage(): Stage? {
        var node = parent
        while (node != null) {
            if (node is Stage) return node
            node = node.parent
        }
        return null
    }

    fun invalidate() {
        isInvalid = true
    }
}
