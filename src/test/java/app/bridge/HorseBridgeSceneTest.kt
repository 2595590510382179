/*
 * Builds a HorseBridgeScene with two lantern symbols in its library, attaches it, and checks the
 * layers it makes, the order of its sound calls, the wind tilt and the lantern lighting. Messages
 * collected from onTrace record the sound calls through attach, detach and dispose.
 */
package app.bridge

import app.house.House
import app.house.Lantern
import horse.HorseLayer
import layers.SceneStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import props.Fireflies

class HorseBridgeSceneTest {
    /**
     * The lantern symbols are registered before attach. The house built during attach holds one
     * child per symbol, named after it, and each has "on_mc" and "off_mc" children.
     */
    private fun attach(): Pair<HorseBridgeScene, MutableList<String>> {
        val scene = HorseBridgeScene()
        val trace = mutableListOf<String>()
        scene.onTrace.add<String> { trace.add(it) }
        scene.library["lantern1_mc"] = listOf("on_mc", "off_mc")
        scene.library["lantern2_mc"] = listOf("on_mc", "off_mc")
        scene.attach()
        return scene to trace
    }

    /**
     * The view's layer container must hold exactly one child, the stage; single() throws
     * otherwise.
     */
    private fun HorseBridgeScene.stage() = view.layerContainer.children.single() as SceneStage

    @Test
    fun buildsItsLayersAndPlaysUntilDisposed() {
        val (scene, trace) = attach()
        val stage = scene.stage()
        assertEquals(2, stage.layerIndex)
        assertEquals(listOf("lantern1_mc", "lantern2_mc"), stage.children.filterIsInstance<House>().single().children.map { it.name })
        assertTrue(stage.children.any { it is Fireflies })
        val horse = stage.children.filterIsInstance<HorseLayer>().single()
        assertEquals(500f, horse.frames.single().x)
        assertEquals(200f, scene.view.horizonY)
        assertTrue(scene.windModel.isPlaying)
        scene.detach()
        assertFalse(scene.windModel.isPlaying)
        scene.dispose()
        // The sound starts with wind 0 and not playing, attach resumes it, detach pauses it and
        // dispose stops it.
        assertEquals(listOf("sound started (wind 0.0, playing false)", "sound resumed", "sound paused", "sound stopped"),
            trace.filter { it.startsWith("sound") })
        assertTrue(stage.isDisposed)
    }

    @Test
    fun windTiltsTheLanternsClampedToEightAndDamped() {
        val (scene, _) = attach()
        val house = scene.stage().children.filterIsInstance<House>().single()
        scene.context.setWindSpeed(-12f)
        // A wind of -12 is clamped to -8, and the house tilt is a third of that, -8 / 3. Each
        // lantern's clip turns the opposite way, to +8 / 3. A wind of 5 lies inside the clamp and
        // gives 5 / 3.
        assertEquals(-8f / 3f, house.tilt, 1e-6f)
        house.children.forEach { assertEquals(8f / 3f, it.mc!!.rotation, 1e-6f) }
        scene.context.setWindSpeed(5f)
        assertEquals(5f / 3f, house.tilt, 1e-6f)
    }

    @Test
    fun lanternShowsExactlyOneOfOnAndOff() {
        val (scene, _) = attach()
        val lantern = scene.stage().children.filterIsInstance<House>().single().children.first() as Lantern
        val on = lantern.container.getChildByName("on_mc")
        val off = lantern.container.getChildByName("off_mc")
        // After attach, the off clip shows. A sun elevation of -12 switches to the on clip and
        // adds a "light" effect as the last effect.
        assertEquals(listOf(false, true), listOf(on.visible, off.visible))
        scene.context.setSunElevation(-12f)
        assertEquals(listOf(true, false), listOf(on.visible, off.visible))
        assertEquals("light", lantern.effects.last().name)
    }
}
