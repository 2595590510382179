/*
 * Checks the terminal landscape part in a scene whose library maps terminal_mc to a list of child
 * clip names. The attach helper sets the location name and adds the part to the layer container
 * before attaching the scene, then returns both. Tests read the location label and the list of
 * effects, which changes with sun elevation and with which clips exist.
 */
package app.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import scene.PlayableScene
import text.TextField

class TerminalLandscapeTest {
    private fun attach(clips: List<String>): Pair<PlayableScene, TerminalLandscape> {
        val scene = PlayableScene()
        scene.library["terminal_mc"] = clips
        scene.context.location.name = "Helsinki"
        val terminal = TerminalLandscape()
        scene.view.layerContainer.add(terminal)
        scene.attach()
        return scene to terminal
    }

    /**
     * Renders each effect as "<effect> <target clip>" so that whole lists can be compared at once.
     */
    private fun TerminalLandscape.effectNames() = effects.map { "${it.name} ${it.target.name}" }

    @Test
    fun labelShowsTheLocationNameAndFollowsItsChanges() {
        val (scene, terminal) = attach(listOf("body_mc", "snow_mc", "lights_mc"))
        val label = terminal.children.single().container.children.single() as TextField
        assertEquals("Helsinki", label.getText())
        // Font 36 at scale 1: label scale 0.5, centred on x 403 with its bottom at y 70.
        assertEquals(0.5f, label.scaleX)
        // Centring at scale 0.5: x is 403 minus half the scaled width, which is the width times
        // 0.25.
        assertEquals(403f - label.width * 0.25f, label.x)
        // The bottom sits at 70, so y is 70 less the scaled font height of 36 times 0.5, which
        // gives 52.
        assertEquals(70f - 36f * 0.5f, label.y)
        scene.context.setLocationName("Tampere")
        assertEquals("Tampere", label.getText())
    }

    @Test
    fun lightsAreShownAndLitOnlyInTheDark() {
        val (scene, terminal) = attach(listOf("body_mc", "snow_mc", "lights_mc"))
        val lights = terminal.container.getChildByName("lights_mc")
        // Before any elevation is set, the lights are hidden and no light effect is listed.
        assertFalse(lights.visible)
        assertEquals(listOf("snow snow_mc", "ground body_mc"), terminal.effectNames())
        // At -12 the lights show and a light effect on lights_mc is appended after the other two.
        // At 10 that effect is gone again.
        scene.context.setSunElevation(-12f)
        assertTrue(lights.visible)
        assertEquals(listOf("snow snow_mc", "ground body_mc", "light lights_mc"), terminal.effectNames())
        scene.context.setSunElevation(10f)
        assertFalse(lights.visible)
        assertEquals(listOf("snow snow_mc", "ground body_mc"), terminal.effectNames())
    }

    @Test
    fun withoutBodyTheGroundCoversTheWholeClipAndNoSnowIsAdded() {
        val (_, terminal) = attach(listOf("snow_mc", "lights_mc"))
        // Without body_mc, the ground effect targets terminal_mc itself and no snow effect is
        // listed, even though snow_mc exists.
        assertEquals(listOf("ground terminal_mc"), terminal.effectNames())
    }
}
