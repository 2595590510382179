/*
 * Checks that the wallpaper moment controller builds a live moment on its enabled location, and
 * that dispose leaves both the moment and the location disposed.
 */
package app.wallpaper

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class WallpaperMomentControllerTest {
    @Test
    fun liveMomentOnTheEnabledWallpaperLocationDisposedBeforeIt() {
        val controller = WallpaperMomentController()
        val location = controller.model
        assertTrue(location.options.enabled)
        // The moment must hold the very location the controller exposes as model.
        assertSame(location, controller.moment.location)
        assertTrue(controller.moment.time.isLive)

        // The moment stand-in refuses to be disposed after its location.
        controller.dispose()
        assertTrue(controller.moment.isDisposed)
        assertTrue(location.isDisposed)
    }
}
