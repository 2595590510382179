// Stand-in for the engine's stage scene: a scene of [width] loaded from [path], with a display
// container, the items added to it and a tree of script nodes. build() runs buildScene once.
package stage

import geom.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer

/** A node of a scene's script tree: named child nodes and the items (commands, objects) added. */
class ScriptNode(val name: String) {
    val nodes = mutableListOf<ScriptNode>()
    val items = mutableListOf<Any>()

    fun add(item: Any) {
        items.add(item)
    }

    /** The child node named [name], made when there is none yet. */
    fun getNode(name: String): ScriptNode = nodes.firstOrNull { it.name == name } ?: addNode(name)

    fun addNode(name: String): ScriptNode = ScriptNode(name).also { nodes.add(it) }

    /** Hangs a new node named [name] under [node]. */
    fun attach(node: ScriptNode, name: String): ScriptNode = node.addNode(name)
}

class RootNode {
    val scriptRoot = ScriptNode("root")
}

abstract class Scene(val path: String, val width: Float) {
    private val container = DisplayObjectContainer().also { it.name = path }
    val items = mutableListOf<Any>()
    val rootNode = RootNode()
    /** The scene's base scale: screen units per scene unit. */
    var baseScale = 1f
    var isBuilt = false
        private set

    fun getContainer(): DisplayObjectContainer = container

    fun add(item: Any) {
        items.add(item)
    }

    fun scale0(): Float = baseScale

    fun build() {
        if (isBuilt) return
        isBuilt = true
        buildScene()
    }

    protected abstract fun buildScene()

    fun dispose() {
        container.dispose()
        items.clear()
    }
}

class SceneObjectSettings {
    var layer = 0
        private set
    var time = 0f
        private set

    fun setLayer(value: Int) {
        layer = value
    }

    fun setTime(value: Float) {
        time = value
    }
}

/** An animated object of a scene ([name]) placed under [node]. */
class SceneObject(val node: ScriptNode, val name: String) {
    var openAnimation = ""
    var closeAnimation = ""
    var zOrder = 0
    val settings = SceneObjectSettings()
    var position = Vector2()
        private set

    fun setPosition(value: Vector2) {
        position = value
    }

    override fun toString(): String =
        "$name at $position z-order $zOrder layer ${settings.layer} time ${settings.time}, open $openAnimation, close $closeAnimation"
}
