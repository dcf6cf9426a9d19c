/*
 * Shows the weather preference screen from R.xml.weather_settings and handles a change of
 * temperature unit by storing it through WeatherSettings and redrawing the weather widget at once.
 * On creation it also asks for coarse location permission when that is not yet granted.
 */
package app.theme.racing.beast.weather;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import util.WeatherSettings;

/**
 * The weather settings: the city (see WeatherLocationPreference) and the temperature unit.
 */
public class WeatherActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        // Returning true from the listener lets the preference keep the new value as well, so the
        // screen shows the chosen unit.
        findPreference(getString(R.string.pref_key_temp_unit)).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The unit is written before the redraw is requested, so a redraw that
                        // reads WeatherSettings sees the new unit.
                        WeatherSettings.setTempUnit(getContentResolver(), (String) newValue);
                        WeatherWidgetProvider.refreshWidget(WeatherActivity.this);
                        return true;
                    }
                });
        // Without a saved city the weather follows the device's location.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog is asynchronous: onCreate carries on without waiting for the
            // answer, and the request code 0 is not read anywhere shown.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }
}
