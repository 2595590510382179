package yo.nativeland.village.map

import app.scene.walk.WalkMap
import rs.lib.mp.spine.SpineObject

/**
 * One level of the village, a depth lane at ground depth [z], for zone [id]. An animal changes to
 * the level above ([upLevel], with its [upPose]) or below ([downLevel], with its [pose]) by playing
 * the pose's animation on the level's [spine].
 */
class VillageLevel(val id: WalkMap.Zone, private val z: Float, val spine: SpineObject) {
    var upLevel: VillageLevel? = null
    var downLevel: VillageLevel? = null
    var upPose: Pose? = null
    var pose: Pose? = null

    fun worldZ(): Float = z

    /** The same as [worldZ]. */
    fun baseZ(): Float = z

    /** The same as [worldZ]. */
    fun z(): Float = z

    /** The animation that takes an animal to another level, played at [timeScale]. */
    class Pose(val animationName: String, val timeScale: Float = 1f)
}
