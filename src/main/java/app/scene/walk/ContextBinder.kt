package app.scene.walk

import yo.nativeland.village.map.VillageLevel

/** The levels of the village by zone. */
class ContextBinder {
    private val levels = LinkedHashMap<WalkMap.Zone, VillageLevel>()

    fun add(level: VillageLevel) {
        levels[level.id] = level
    }

    /** The level of [zone]; throws for a zone that has none. */
    fun findLevel(zone: WalkMap.Zone): VillageLevel = levels[zone] ?: error("no level for zone $zone")
}
