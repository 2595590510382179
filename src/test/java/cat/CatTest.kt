/*
 * Checks the cat actor in a village landscape given four walk levels (road, tree, bench and
 * backyard) at rising z. One test lets a started cat run for three minutes and counts the distinct
 * animations on its spine. The other runs the fisher script and checks that a caught cat heads
 * back to where it stood when the script began.
 */
package cat

import app.cats.FishingSleep
import app.scene.walk.WalkMap
import movement.MoveBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import village.ScriptUtils
import village.VillageLandscape
import yo.nativeland.village.map.VillageLevel

class CatTest {
    private val landscape = VillageLandscape().apply {
        dirUrl = "assets://village"
        // Each zone gets a level at its own depth with its own spine object, registered with the
        // arena's context binder.
        for ((zone, z) in listOf(WalkMap.Zone.ROAD to 700f, WalkMap.Zone.TREE to 900f, WalkMap.Zone.BENCH to 1000f, WalkMap.Zone.BACKYARD to 1200f)) {
            arena.contextBinder.add(VillageLevel(zone, z, SpineObject(renderer, spineContext)))
        }
    }

    @Test
    fun startedCatLivesOnItsOwn() {
        val cat = Cat(landscape.view)
        landscape.view.stage.addChild(cat)
        cat.loadAsync()
        SimulatedClock.advance(48)
        val played = HashSet<String>()
        // The start signal is shared by all spine objects, so only this cat's spine is recorded.
        SpineObject.onAnimationStart.add<SpineAnimationEvent> { if (it.spine === cat.spine) played.add(it.name) }
        cat.start()
        SimulatedClock.advance(180_000)
        // Three minutes on, the cat still runs its own script and has done several things.
        assertTrue(cat.script is CatScript && cat.script!!.isRunning)
        assertTrue(played.toString(), played.size >= 4)
    }

    @Test
    fun caughtCatComesBackToItsPlaceByTheFisher() {
        val cat = Cat(landscape.view)
        landscape.view.stage.addChild(cat)
        cat.loadAsync()
        SimulatedClock.advance(48)
        cat.levelId = WalkMap.Zone.ROAD
        cat.worldX = 500f
        val fisher = CatFisher()
        cat.runScript(fisher)
        // Moved after the script starts, so the walk back must aim at the remembered 500, not the
        // current 620.
        cat.worldX = 620f
        // Caught stealing, the cat runs off and then walks back to the place the fisher keeps.
        FishingSleep(fisher, fisher).thinkingA(fisher)
        // The last move behaviour on the fisher's controller is taken as the walk back.
        val back = ScriptUtils.scriptsOf(fisher.controller).filterIsInstance<MoveBehavior>().last()
        assertEquals(500f, back.getTargetPos().x, 0f)
    }
}
