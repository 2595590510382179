/*
 * Checks that the waypoint a TargetFinder finds for a loaded dog lies ahead of it and on the
 * straight depth line toward a far target. The dog is loaded, and 48 ms pass so its skeleton is
 * ready, before its script runs.
 */
package animal.script

import app.actor.SpineActor
import app.landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene
import village.SceneRoot
import village.ScriptSpineActor

class TargetFinderTest {
    @Test
    fun waypointLiesOnTheWayToTheTarget() {
        val actor = SpineActor(LandscapeView(PlayableScene().apply { dirUrl = "assets://village" }))
        actor.skeletonName = "dog"
        actor.loadAsync()
        SimulatedClock.advance(48)
        actor.worldZ = 100f
        // Facing away from the target: the waypoint still lies toward it.
        actor.direction = 1
        val script = ScriptSpineActor("dog")
        actor.runScript(script)
        val target = SceneRoot(5000f).also { it.setTargetZ(200f) }
        val waypoint = TargetFinder(script).findIntermediate(target)!!
        val x = waypoint.getWorldX(null, 1)
        assertTrue(x in 50f..2000f)
        // The expected depth runs linearly from the actor's z of 100 toward the target's 200
        // across the 5000 passed to SceneRoot. For x = 2500 that is 100 + 2500 / 5000 × 100 = 150.
        assertEquals(100f + x / 5000f * 100f, waypoint.getWorldZ(script), 1e-3f)
    }
}
