/*
 * Owns a Location created under the host model's location manager with the name "wallpaper", plus
 * a MomentModel built on it with live time; dispose releases both.
 */
package app.wallpaper;

import location.Location;

import moment.MomentModel;

import host.Host;

public final class WallpaperMomentController {
    private Location model;
    private MomentModel moment;

    public WallpaperMomentController() {
        Location location = new Location(Host.INSTANCE.getModel().getLocationManager(), "wallpaper");
        location.options.enabled = true;
        this.model = location;
        this.moment = new MomentModel(this.model, "Wallpaper moment model");
        this.moment.time.setLive(true);
    }

    public final Location getModel() {
        return this.model;
    }

    public final MomentModel getMoment() {
        return this.moment;
    }

    public final void dispose() {
        // The moment is disposed before the location it was built on, the reverse of creation
        // order.
        this.moment.dispose();
        this.model.dispose();
    }
}
