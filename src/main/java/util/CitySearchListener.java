/*
 * The callback for the city search made from the device location. It passes the first city's id to
 * WeatherWidgetProvider.fetchWeather. An empty result goes to showFailed in
 * WeatherRequestListener, which also handles the inherited error callbacks.
 */
package util;

import android.content.Context;

import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * The city found at the device's location: its weather is loaded. No city, or an error, leaves
 * both widgets in the FAILED state.
 */
public class CitySearchListener extends WeatherRequestListener implements WeatherClient.CityEventListener {

    public CitySearchListener(Context context) {
        super(context);
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        // Null and an empty list both count as no city found.
        if (cities == null || cities.isEmpty()) {
            showFailed();
        } else {
            WeatherWidgetProvider.fetchWeather(context, cities.get(0).getId());
        }
    }
}
