/*
 * Container that shows the current location's name in one text label, driven by change events from
 * the controller's location. When the name changes, the label is updated, shown and restyled from
 * the stage theme, and a refresh timer is restarted; that timer's tick hides the label again. The
 * layout is asked to update on every event, whether or not the name changed. The constructor
 * subscribes to the location and the timer, and doDispose removes both subscriptions before
 * disposing the timer.
 */
package app.weather.view;

import location.Location;

import util.Equality;

import text.TextFieldFactory;

import timer.Timer;

import layout.LayoutDelegate;

import rs.core.event.EventListener;
import rs.lib.mp.ui.Container;

public class WeatherLocationView extends Container {
    private WeatherController controller;
    public text.TextField weatherLabel;
    private Timer refreshTimer;

    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleLocationEvent((rs.core.event.Event) event);
        }

        public void handleLocationEvent(rs.core.event.Event event) {
            Location location = getController(WeatherLocationView.this).model.locationRef.get();
            location.getId();
            // Once the stage renderer is disposed, the event is dropped without touching the label
            // or the layout; a view not yet on a stage takes it.
            if (WeatherLocationView.this.getStage() != null && WeatherLocationView.this.getStage().getRenderer().isDisposed()) {
                return;
            }
            // A location without info is treated as fatal and reported with its id and resolved
            // id.
            if (location.getInfo() == null) {
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }

            String name = location.getInfo().getName();
            // Only a different name touches the label, so repeated events with the same name
            // neither re-show it nor restart the timer.
            if (!Equality.equal(weatherLabel.getText(), name)) {
                weatherLabel.setText(name);
                weatherLabel.setVisible(true);
                refreshStyle(WeatherLocationView.this);
                WeatherLocationView.this.invalidate();
                // Reset comes before start on each rename, so the timer begins fresh rather than
                // carrying on from an earlier rename.
                getRefreshTimer(WeatherLocationView.this).reset();
                getRefreshTimer(WeatherLocationView.this).start();
            }
            // Runs for every event not dropped above, including events where the name is
            // unchanged.
            getController(WeatherLocationView.this).updateLayout();
        }
    };

    private final EventListener visibilityListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            handleVisibilityEvent((Timer) event);
        }

        public void handleVisibilityEvent(Timer timer) {
            weatherLabel.setVisible(false);
        }
    };

    /**
     * Static accessors the listeners use to reach the timer, the controller and the styling step.
     */
    static Timer getRefreshTimer(WeatherLocationView weatherLocationView) {
        return weatherLocationView.refreshTimer;
    }

    static WeatherController getController(WeatherLocationView weatherLocationView) {
        return weatherLocationView.controller;
    }

    static void refreshStyle(WeatherLocationView weatherLocationView) {
        weatherLocationView.applyStyle();
    }

    private static LayoutDelegate createDefaultDelegate() {
        return new layout.DefaultLayoutDelegate();
    }

    public WeatherLocationView(WeatherController controller) {
        super(createDefaultDelegate());
        this.controller = controller;
        // The controller must already have a stage here, because its theme supplies the label's
        // default font.
        this.weatherLabel = TextFieldFactory.INSTANCE.create(controller.getStage().getTheme().getFontManager().getDefaultFont());
        this.weatherLabel.setText("");
        addChild(this.weatherLabel);
        // One refresh timer per view; the listener added next hides the label when it ticks.
        this.refreshTimer = new Timer(2000L, 1);
        this.refreshTimer.onTick.add(this.visibilityListener);
        // Subscribes on the location locationRef returns now; doDispose unsubscribes through
        // locationRef again.
        this.controller.model.locationRef.get().onChange.add(this.locationListener);
    }

    private void applyStyle() {
        // Views with no stage keep their current colour and alpha; the theme's "color" and "alpha"
        // values are applied only once a stage exists.
        if (getStage() == null) {
            return;
        }
        theme.Theme style = getStage().getTheme();
        int color = style.getInt("color");
        float alpha = style.getFloat("alpha");
        this.weatherLabel.setColor(color);
        this.weatherLabel.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        controller.model.locationRef.get().onChange.remove(locationListener);
        refreshTimer.onTick.remove(visibilityListener);
        refreshTimer.dispose();
        // Cleared after disposal; both listeners are already detached by this point.
        refreshTimer = null;
    }
}
