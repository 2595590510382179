// Stand-in for the engine's script command: a command of [node] that runs the node named [target].
package script

import stage.ScriptNode

class ScriptCommand(val node: ScriptNode, val target: String) {
    override fun toString(): String = "command ${node.name} -> $target"
}
