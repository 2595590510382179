package village

import config.AppConfig
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock

/** The arena resets grandma before a pair scene; her role brings her on stage again. */
class RoleSpawnTest {
    @After
    fun tearDown() {
        AppConfig.isTestMode = false
    }

    @Test
    fun grandmaComesOnStageWhetherSheWalksToHerPlaceOrIsPutThere() {
        // patty_cake walks her to her place; photo (flag 1) and grandma_cat_play put her there.
        for (command in listOf("patty_cake", "photo", "grandma_cat_play")) {
            AppConfig.isTestMode = true
            val village = VillageLandscape()
            village.attach()
            SimulatedClock.advance(1000)
            village.arena.handleCommand(command)
            var seen = false
            repeat(60) {
                SimulatedClock.advance(500)
                if (village.arena.grandma.isVisible) seen = true
            }
            assertTrue(command, seen)
            village.detach()
            village.dispose()
        }
    }
}
