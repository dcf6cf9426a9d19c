package util;

import android.content.Context;

import app.theme.racing.beast.weather.ClockWidgetProvider;
import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * Stores the current weather and redraws both widgets with it.
 */
public class CurrentWeatherListener implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentWeatherListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        WeatherRepository.getInstance(context).setCurrentWeather(weather);
        WeatherWidgetProvider.setLoadState(WeatherWidgetProvider.LoadState.SUCESSED);
        ClockWidgetProvider.setState(ClockWidgetProvider.WidgetState.SUCESSED);
        WeatherWidgetProvider.refreshWidget(context);
        ClockWidgetProvider.refreshWidget(context);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        CitySearchListener.showFailed(context);
    }

    @Override
    public void onConnectionError(Throwable t) {
        CitySearchListener.showFailed(context);
    }
}
