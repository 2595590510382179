package app.scene.walk

/** The village walk map: the zones an actor walks between. */
class WalkMap {
    enum class Zone(val value: String) {
        ROAD("road"),
        TREE("tree"),
        BENCH("bench"),
        BACKYARD("backyard"),
        NONE("none"),
    }
}
