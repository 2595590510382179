package animal.script

import village.Person
import yo.nativeland.village.map.VillageLevel

abstract class TargetLevelAnimal(level: VillageLevel.Type) : Person(){
    init {
        this.levelId = level
    }

    /**
     * Shows only the level; this is what the "target" log keys record for such targets.
     */
    override fun toString(): String {
        return "TargetScriptAnimal(level=${this.levelId.value})"
    }

}
