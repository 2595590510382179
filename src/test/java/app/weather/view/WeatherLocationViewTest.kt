/*
 * Checks the weather location view, which shows the location's name in a label when the location
 * changes. The fixture builds a renderer, a stage whose theme holds a color and an alpha, a
 * location, a controller on the stage and location, and a view added to the stage. Tests cover
 * theme styling, hiding after 2000 ms, a repeated name, a view off the stage, a disposed renderer
 * and a selection without info.
 */
package app.weather.view

import location.Location
import location.LocationInfo
import location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import render.Renderer
import render.SimulatedClock
import rs.lib.mp.ui.Stage
import theme.Theme

class WeatherLocationViewTest {
    private val renderer = Renderer()
    /**
     * These theme values are checked later on the label: color 0x336699 and alpha 0.5.
     */
    private val stage = Stage(renderer, Theme().apply { set("color", 0x336699); set("alpha", 0.5f) })
    private val location = Location(LocationManager(), "current")
    private val controller = WeatherController(stage, location)
    private val view = WeatherLocationView(controller).also { stage.addChild(it) }

    @Test
    fun changedNameShowsRestyledAndHidesAfterTwoSeconds() {
        val label = view.weatherLabel
        location.select("2643743", LocationInfo("London"))
        assertEquals("London", label.getText())
        assertTrue(label.visible)
        assertEquals(0x336699, label.color)
        assertEquals(0.5f, label.alpha, 0f)
        // 1984 + 16 = 2000 ms: the label is still visible just before and hidden exactly at two
        // seconds.
        SimulatedClock.advance(1984)
        assertTrue(label.visible)
        SimulatedClock.advance(16)
        assertFalse(label.visible)

        // The same name again leaves the label hidden but still updates the layout.
        location.select("2643743", LocationInfo("London"))
        assertFalse(label.visible)
        // Each of the two selections counted one layout.
        assertEquals(2, controller.layoutCount)
    }

    @Test
    fun viewNotYetOnAStageShowsTheNameUnstyled() {
        // Never added to a stage, so only its text and visibility are checked.
        val offStage = WeatherLocationView(controller)
        location.select("2988507", LocationInfo("Paris"))
        assertEquals("Paris", offStage.weatherLabel.getText())
        assertTrue(offStage.weatherLabel.visible)
    }

    @Test
    fun eventsAfterTheRendererIsDisposedAreDropped() {
        renderer.dispose()
        location.select("2988507", LocationInfo("Paris"))
        // The label keeps its empty starting text and no layout is counted.
        assertEquals("", view.weatherLabel.getText())
        assertEquals(0, controller.layoutCount)
    }

    @Test
    fun locationWithoutInfoThrows() {
        val e = assertThrows(RuntimeException::class.java) { location.select("2643743", null) }
        // The message ends with both ids; here the resolved id equals the selected one.
        assertTrue(e.message!!.endsWith("id=2643743, resolvedId=2643743"))
    }
}
