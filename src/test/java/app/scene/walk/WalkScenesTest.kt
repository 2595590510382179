/*
 * Checks walk scenes by playing each one on the simulated clock and comparing the timed list of
 * steps it reports with an expected list. The play helper logs every step callback and the end
 * callback with its offset in ms from the start. It then advances the clock 5000 ms in 100 ms
 * frames, so every expected offset is a multiple of 100. Each test also checks the zone the scene
 * reports.
 */
package app.scene.walk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import track.TrackPlayer

class WalkScenesTest {
    /** Plays [scene] on frames of 100 ms; each step as "<ms from start> <step>". */
    private fun play(scene: WalkScene): List<String> {
        // Offsets are measured from this reading, so the expected lists do not depend on the
        // clock's absolute time.
        val start = SimulatedClock.now
        val steps = ArrayList<String>()
        scene.play(TrackPlayer(), { steps.add("${SimulatedClock.now - start} $it") },
            { steps.add("${SimulatedClock.now - start} end") })
        // 5000 ms covers the longest expected run, which ends at 2800 ms.
        SimulatedClock.advance(5000, 100)
        // After playing, every root must still report this scene as its owner.
        assertTrue(scene.roots.all { it.owner === scene })
        return steps
    }

    @Test
    fun treeSceneEntersToBenchWaitsItsStaggeredRootsAndLeavesToRoad() {
        val scene = TreeScene(1f)
        assertEquals(WalkMap.Zone.TREE, scene.zone)
        // Expected timeline: entry transition at 0, the two roots at 1000 and 1200, exit
        // transition at 1800, and the end 1000 ms after the exit, at 2800.
        assertEquals(listOf(
            "0 walk/transition/tree_to_bench (flag false)",
            "1000 SceneRoot(navIndex=8, delay=200.0, targets=[Target(direction=3, facing=2)])",
            "1200 SceneRoot(navIndex=8, delay=600.0, targets=[Target(direction=4, facing=0)])",
            "1800 walk/transition/tree_to_road (flag false)",
            "2800 end"), play(scene))
    }

    @Test
    fun roadToTreeSceneHasOnlyAnEntryAndBackyardToBenchOnlyAnExit() {
        val road = RoadToTreeScene(1f)
        assertEquals(WalkMap.Zone.ROAD, road.zone)
        // With no exit transition, both roots and the end all fall at 1000 ms.
        assertEquals(listOf(
            "0 walk/transition/road_to_tree (flag false)",
            "1000 SceneRoot(navIndex=0, delay=0.0, targets=[Target(direction=3, facing=1)])",
            "1000 SceneRoot(navIndex=0, delay=0.0, targets=[Target(direction=3, facing=2)])",
            "1000 end"), play(road))

        val backyard = BackyardToBenchScene(1f)
        assertEquals(WalkMap.Zone.BACKYARD, backyard.zone)
        // With no entry, both roots are reported at 0 ahead of the exit transition. The exit is
        // the only transition here with flag true, and the end comes 1000 ms after it.
        assertEquals(listOf(
            "0 SceneRoot(navIndex=11, delay=0.0, targets=[Target(direction=4, facing=2)])",
            "0 SceneRoot(navIndex=15, delay=0.0, targets=[Target(direction=4, facing=1)])",
            "0 walk/transition/backyard_to_bench (flag true)",
            "1000 end"), play(backyard))
    }
}
