/*
 * Reads and writes the city and temperature unit as strings in Settings.System, finds the best
 * enabled location provider, and formats temperatures. A missing unit reads as "F". Temperatures
 * arrive in Fahrenheit and are converted only when Celsius is asked for.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The weather settings, kept in Settings.System under the app's own keys: the saved city as
 * "id|name" (empty or unset: follow the device's location) and the unit "C" or "F".
 */
public class WeatherSettings {

    private static final String KEY_LOCATION = "app.theme.racing.beast.weather.location";
    private static final String KEY_TEMP_UNIT = "app.theme.racing.beast.weather.temp_unit";

    public static String getLocation(ContentResolver resolver) {
        // Null when the key has never been written.
        return Settings.System.getString(resolver, KEY_LOCATION);
    }

    public static void setLocation(ContentResolver resolver, String location) {
        Settings.System.putString(resolver, KEY_LOCATION, location);
    }

    public static String getTempUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, KEY_TEMP_UNIT);
        // When no unit has been stored, the value is "F", matching the imperial units the weather
        // is loaded in.
        return unit == null ? "F" : unit;
    }

    public static void setTempUnit(ContentResolver resolver, String unit) {
        Settings.System.putString(resolver, KEY_TEMP_UNIT, unit);
    }

    /** The best enabled location provider, or null when there is none. */
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria accepts any provider, and true restricts the choice to enabled
        // providers.
        return manager.getBestProvider(new Criteria(), true);
    }

    /** The weather is loaded in imperial units; Celsius is converted from Fahrenheit. */
    public static String formatTemperature(int fahrenheit, boolean celsius) {
        if (celsius) {
            // The subtraction and multiplication stay in int, then the division is in float. 68
            // gives 36 * 5 = 180, and 180 / 9f = 20.0, shown as "20". 33 gives 5 / 9f ≈ 0.56,
            // rounded to "1".
            return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9f));
        }
        return String.valueOf(fahrenheit);
    }
}
