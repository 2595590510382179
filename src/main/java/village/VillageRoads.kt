package village

import app.scene.walk.WalkMap
import navigation.NavGraph
import rs.lib.mp.spine.SpineObject
import yo.nativeland.village.map.VillageLevel

/**
 * The village's ways: the nav graph its actors walk on and the levels (depth lanes) of its zones,
 * from the road in front (nearest) up to the backyard behind the house. [update] places them at
 * the landscape's origin and tells the arena's level map and load state about them.
 */
class VillageRoads(private val arena: VillageArena) {
    val graph = NavGraph()
    private val levelSpines = mutableMapOf<WalkMap.Zone, SpineObject>()

    init {
        for (i in 0 until POINTS.size / 2) graph.add(i, POINTS[2 * i], POINTS[2 * i + 1])
        for (way in WAYS) for (k in 1 until way.size) graph.link(way[k - 1], way[k])
    }

    fun update() {
        val origin = arena.landscape.origin
        for (node in graph.points) {
            val position = node.position.toArray()
            position[0] = POINTS[2 * node.index] + origin.x
            position[1] = POINTS[2 * node.index + 1] + origin.y
        }
        var below: VillageLevel? = null
        for ((zone, z) in LEVELS) {
            val spine = levelSpines.getOrPut(zone) { SpineObject(arena.renderer, arena.landscape.spineContext) }
            val level = VillageLevel(zone, z + origin.y, spine)
            if (below != null) {
                // Going up from the level below and down from this one play the walk transitions.
                below.upLevel = level
                below.upPose = VillageLevel.Pose("walk/transition/${below.id.value}_to_${zone.value}")
                level.downLevel = below
                level.pose = VillageLevel.Pose("walk/transition/${zone.value}_to_${below.id.value}")
            }
            arena.contextBinder.add(level)
            below = level
        }
        arena.loadStateHolder.load(graph)
    }

    companion object {
        const val ROAD_Z = 1000f
        const val TREE_Z = 1200f
        const val DOOR_Z = 1300f
        const val BACKYARD_Z = 1500f

        /** The zones from the nearest (the road) to the farthest, with their depths. */
        private val LEVELS = listOf(
            WalkMap.Zone.ROAD to ROAD_Z,
            WalkMap.Zone.TREE to TREE_Z,
            WalkMap.Zone.BENCH to DOOR_Z,
            WalkMap.Zone.BACKYARD to BACKYARD_Z,
        )

        /** Nav point i lies at world (x, z) = (POINTS[2i], POINTS[2i + 1]). */
        private val POINTS = floatArrayOf(
            300f, ROAD_Z, 500f, ROAD_Z, // 0, 1: the road by the lawn
            350f, DOOR_Z, // 2: the house door, where the milk bowl stands
            700f, 1180f, // 3: the path down to the pond
            100f, ROAD_Z, 700f, ROAD_Z, 900f, ROAD_Z, // 4-6: the road
            450f, 1260f, // 7: the easel of the portrait
            600f, TREE_Z, // 8: the tree
            500f, DOOR_Z, 200f, DOOR_Z, // 9: the portrait seat, 10: the yard
            250f, BACKYARD_Z, 400f, BACKYARD_Z, 550f, BACKYARD_Z, 700f, BACKYARD_Z, 150f, BACKYARD_Z, // 11-15
            0f, ROAD_Z, 1000f, ROAD_Z, // 16, 17: the road's ends
            850f, 1100f, 800f, 1140f, 900f, 1140f, // 18: the pond, 19, 20: its banks
            200f, 1060f, 250f, 1060f, 600f, 1060f, 450f, 1060f, // 21-24: the roadside
            350f, 1060f, 150f, 1060f, 750f, 1060f, 850f, 1060f, // 25-28
            300f, 1140f, 400f, 1140f, 500f, 1140f, 600f, 1140f, // 29-32: the lawn
            150f, DOOR_Z, // 33: the well
            420f, DOOR_Z, // 34: the bench
            650f, DOOR_Z, 750f, DOOR_Z, // 35, 36
            300f, TREE_Z, 200f, TREE_Z, 100f, TREE_Z, 500f, TREE_Z, // 37-40
            700f, 1250f, 850f, DOOR_Z, 950f, TREE_Z, // 41-43
            50f, 1400f, 100f, 1400f, // 44, 45: behind the house
            620f, 1180f, // 46: the easel under the tree
            800f, 1400f, 900f, 1400f, 950f, BACKYARD_Z, // 47-49
            750f, 1240f, 800f, 1240f, 780f, 1220f, // 50-52: the sunbathing place
        )

        /** Ways through the nav points: each pair of neighbours in a way is linked. */
        private val WAYS = listOf(
            intArrayOf(16, 4, 0, 1, 5, 6, 17),
            intArrayOf(4, 26, 21, 22, 0, 25, 24, 1, 23, 5, 27, 28, 6),
            intArrayOf(25, 29, 30, 31, 32, 40, 8, 46, 3, 18, 19),
            intArrayOf(18, 20, 43, 42),
            intArrayOf(29, 37, 38, 39, 33, 10, 2, 34, 9, 7, 40),
            intArrayOf(9, 35, 41, 50, 52, 51, 36, 42),
            intArrayOf(35, 36),
            intArrayOf(10, 45, 44),
            intArrayOf(45, 15, 11, 12, 13, 14, 47, 48, 49),
            intArrayOf(42, 47),
        )
    }
}
