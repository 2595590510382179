/*
 * Person target bound to a fixed walk-map zone, which becomes its levelId at construction.
 */
package animal.script

import app.scene.walk.WalkMap
import village.Person

abstract class TargetLevelAnimal(level: WalkMap.Zone) : Person(){
    init {
        this.levelId = level
    }

    override fun toString(): String {
        return "TargetScriptAnimal(level=${this.levelId.value})"
    }

}
