/*
 * The success callback of the current-weather request. It stores the result in WeatherRepository,
 * sets both providers' states to SUCESSED, then redraws both widgets; errors go through
 * WeatherRequestListener.
 */
package util;

import android.content.Context;

import app.theme.racing.beast.weather.ClockWidgetProvider;
import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * Stores the current weather and redraws both widgets with it.
 */
public class CurrentWeatherListener extends WeatherRequestListener implements WeatherClient.WeatherEventListener {

    public CurrentWeatherListener(Context context) {
        super(context);
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        // The weather and both states are set before the redraws, so the redraws see the new data.
        WeatherRepository.getInstance(context).setCurrentWeather(weather);
        WeatherWidgetProvider.setLoadState(WeatherWidgetProvider.LoadState.SUCESSED);
        ClockWidgetProvider.setState(ClockWidgetProvider.WidgetState.SUCESSED);
        WeatherWidgetProvider.refreshWidget(context);
        ClockWidgetProvider.refreshWidget(context);
    }
}
