package app.cats

import app.grandma.scripts.Actor
import app.grandma.scripts.GrandmaScript
import cat.Cat
import cat.CatScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import render.SimulatedClock
import village.VillageLandscape

class KnittingActivityTest {
    private val landscape = VillageLandscape().apply { dirUrl = "assets://village" }

    @Test
    fun roundsAdvanceUntilTheKnittingFinishes() {
        val grandma = Actor(landscape.view)
        val cat = Cat(landscape.view)
        val knit = object : GrandmaScript("knit") {}
        val play = CatScript()
        grandma.loadAsync { it.runScript(knit) }
        cat.loadAsync { it.runScript(play) }
        SimulatedClock.advance(100)
        val scene = KnittingActivity(grandma, cat)
        // Each side's turn adds one step; two steps make a round, and each round rolls the mode.
        repeat(11) {
            scene.thinkingA(knit)
            scene.thinkingB(play)
        }
        assertNotEquals(KnittingActivity.KnittingMode.FINISH, scene.finishAnimName)
        // The turn that starts round 11 finishes the knitting.
        scene.thinkingA(knit)
        assertEquals(KnittingActivity.KnittingMode.FINISH, scene.finishAnimName)
    }
}
