/*
 * An edit-text preference for the city. When the dialog closes with OK, the trimmed text is either
 * saved as "" when empty, or searched with WeatherRepository's client. The first match is then
 * saved as "id|name" through saveLocation, which writes WeatherSettings and refreshes the weather
 * widget. The search answers in a callback, so the setting changes after the dialog is gone, and a
 * failed search leaves the saved city as it was. toLocationKey reads the id back out of a saved
 * value.
 */
package app.theme.weather.pref;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.preference.EditTextPreference;

import app.theme.racing.beast.weather.WeatherWidgetProvider;

import util.WeatherRepository;
import util.WeatherSettings;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * The city setting. A typed name is searched and the first city found is saved as "id|name";
 * an empty entry clears it, so the weather follows the device's location.
 */
public class WeatherLocationPreference extends EditTextPreference {

    public WeatherLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The city id of a saved "id|name" entry, "" when none is saved. */
    public static String toLocationKey(String saved) {
        // Both null and "" give "".
        if (TextUtils.isEmpty(saved)) {
            return "";
        }
        int bar = saved.indexOf('|');
        // Everything before the first bar is the id: "42|Rome" gives "42", and a value with no bar
        // is returned whole, so "42" gives "42".
        return bar < 0 ? saved : saved.substring(0, bar);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On OK, EditTextPreference stores the typed text here; setText in the callback later
        // replaces it with the found city's name.
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        final Context context = getContext();
        String name = getEditText().getText().toString().trim();
        if (name.isEmpty()) {
            saveLocation(context, "");
            return;
        }
        WeatherClient client = WeatherRepository.getInstance(context).getClient();
        if (client == null) {
            // Without a client there is no search, and the saved city keeps its old value.
            return;
        }
        client.searchCity(name, new WeatherClient.CityEventListener() {
            @Override
            public void onCityListRetrieved(List<City> cities) {
                if (cities != null && !cities.isEmpty()) {
                    // Only the first match is used; any other cities in the list are ignored.
                    City city = cities.get(0);
                    setText(city.getName());
                    saveLocation(context, city.getId() + "|" + city.getName());
                }
            }

            @Override
            public void onWeatherError(WeatherLibException e) {
                // Errors are only logged; the previously saved city stays in place.
                e.printStackTrace();
            }

            @Override
            public void onConnectionError(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Static and given the context captured before the search, because it runs from the callback.
     */
    private static void saveLocation(Context context, String location) {
        WeatherSettings.setLocation(context.getContentResolver(), location);
        WeatherWidgetProvider.refreshWidget(context);
    }
}
