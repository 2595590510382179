/*
 * Runs under Robolectric so that Android Intent works in a JVM test. It checks that both weather
 * settings intents carry their own action and copy the settings arguments into extras. It also
 * checks that null arguments give an intent with no extras.
 */
package app.weather.intents;

import static org.junit.Assert.*;

import android.content.Intent;
import common.SettingsArguments;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsIntentsTest {
    @Test
    public void intentsCarryTheirActionAndTheArgumentsAsExtras() {
        // Holds one string and one integer, so each extra type is read back with its own getter.
        SettingsArguments arguments = new SettingsArguments(Map.of("locationId", "2643743", "tab", 2));
        Intent current = WeatherSettingsIntents.createCurrentWeatherSettingsIntent(arguments);
        assertEquals("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS", current.getAction());
        assertEquals("2643743", current.getStringExtra("locationId"));
        // The default of 0 differs from the stored 2, so a missing extra would fail this check.
        assertEquals(2, current.getIntExtra("tab", 0));

        Intent forecast = WeatherSettingsIntents.createForecastWeatherSettingsIntent(arguments);
        assertEquals("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS", forecast.getAction());
        // Only locationId is checked on the forecast intent.
        assertEquals("2643743", forecast.getStringExtra("locationId"));
    }

    @Test
    public void nullArgumentsGiveNoExtras() {
        assertNull(WeatherSettingsIntents.createCurrentWeatherSettingsIntent(null).getExtras());
        assertNull(WeatherSettingsIntents.createForecastWeatherSettingsIntent(null).getExtras());
    }
}
