// Stand-in for the engine's display tree: nodes with a name, position, scale, visibility and
// alpha, and containers of them. Nothing is drawn.
package rs.lib.mp.pixi

import hash.NameHash

open class DisplayObject {
    open var name: String? = null
        set(value) {
            field = value
            nameHash = if (value == null) 0 else NameHash.of(value)
        }
    var nameHash: Int = 0
        private set

    /** The name; throws when the object has none. */
    fun requireName(): String = name ?: throw IllegalStateException("display object has no name")
    var parent: DisplayObjectContainer? = null
        internal set
    open var x = 0f
    open var y = 0f
    open var scaleX = 1f
    open var scaleY = 1f
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }
    open var rotation = 0f
    open var alpha = 1f
    open var visible = true

    /**
     * The same flag as [visible] under the names the callers use: `isVisible = b`, `isVisible`,
     * `setVisible(b)`, `isVisible()`. Subclasses that react to visibility override [visible].
     * (Kotlin does not see this setVisible through a Java subclass; `isVisible = b` works there.)
     */
    var isVisible: Boolean
        get() = visible
        @JvmName("setIsVisible") set(value) {
            visible = value
        }

    @JvmName("setVisibleNow")
    fun setVisible(value: Boolean) {
        visible = value
    }

    @JvmName("isVisibleNow")
    fun isVisible(): Boolean = visible

    open var width = 0f
    open var height = 0f
    var isDisposed = false
        private set
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** This object's colour transform (4 multipliers, then 4 offsets), to be filled in. */
    open fun requestColorTransform(): FloatArray = colorTransform

    /** Applies what was written into requestColorTransform(); nothing is drawn here. */
    open fun applyColorTransform() {}

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {}
}

open class DisplayObjectContainer : DisplayObject() {
    private val childList = mutableListOf<DisplayObject>()
    val children: List<DisplayObject> get() = childList

    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        childList.add(child)
        child.parent = this
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        childList.add(index.coerceIn(0, childList.size), child)
        child.parent = this
    }

    open fun removeChild(child: DisplayObject) {
        if (childList.remove(child)) child.parent = null
    }

    fun getChildByNameOrNull(name: String): DisplayObject? = childList.firstOrNull { it.name == name }

    fun getChildByName(name: String): DisplayObject =
        getChildByNameOrNull(name) ?: throw IllegalStateException("child $name not found")

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        getChildByNameOrNull(name)?.let { return it }
        for (child in childList) {
            if (child is DisplayObjectContainer) child.getChildByNameOrNullRecursive(name)?.let { return it }
        }
        return null
    }

    /** Reorders the children (a stable sort); nobody is added or removed. */
    fun sortChildren(comparator: Comparator<DisplayObject>) {
        childList.sortWith(comparator)
    }

    fun disposeChildren() {
        childList.toList().forEach { it.dispose() }
        childList.clear()
    }

    override fun doDispose() = disposeChildren()
}

class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    val bottom: Float get() = y + height
    val right: Float get() = x + width
}
