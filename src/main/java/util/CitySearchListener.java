package util;

import android.content.Context;

import app.theme.racing.beast.weather.ClockWidgetProvider;
import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * The city found at the device's location: its weather is loaded. No city, or an error, leaves
 * both widgets in the FAILED state.
 */
public class CitySearchListener implements WeatherClient.CityEventListener {

    private final Context context;

    public CitySearchListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities == null || cities.isEmpty()) {
            showFailed(context);
        } else {
            WeatherWidgetProvider.fetchWeather(context, cities.get(0).getId());
        }
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        showFailed(context);
    }

    @Override
    public void onConnectionError(Throwable t) {
        showFailed(context);
    }

    static void showFailed(Context context) {
        WeatherWidgetProvider.setLoadState(WeatherWidgetProvider.LoadState.FAILED);
        ClockWidgetProvider.setState(ClockWidgetProvider.WidgetState.FAILED);
        WeatherWidgetProvider.refreshWidget(context);
        ClockWidgetProvider.refreshWidget(context);
    }
}
