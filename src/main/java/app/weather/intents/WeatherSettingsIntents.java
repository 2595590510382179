/*
 * Builds Android intents for the current-weather and forecast-weather settings actions, copying
 * optional arguments into the intent extras.
 */
package app.weather.intents;

import common.SettingsArguments;

import android.content.Intent;

import platform.BundleUtils;

public final class WeatherSettingsIntents {
    public static final WeatherSettingsIntents INSTANCE = new WeatherSettingsIntents();

    private WeatherSettingsIntents() {
    }

    public static final Intent createCurrentWeatherSettingsIntent(SettingsArguments arguments) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS");
        // A null arguments object yields an intent with only its action. Otherwise the arguments'
        // map is converted to a Bundle and added as extras; the forecast method below does the
        // same.
        if (arguments != null) {
            intent.putExtras(BundleUtils.toBundle(arguments.toMap()));
        }
        return intent;
    }

    public static final Intent createForecastWeatherSettingsIntent(SettingsArguments arguments) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS");
        if (arguments != null) {
            intent.putExtras(BundleUtils.toBundle(arguments.toMap()));
        }
        return intent;
    }
}
