/*
 * The success callback of the forecast request. It stores the forecast in WeatherRepository and
 * redraws only the weather widget. Unlike the current-weather path, it leaves both load states
 * unchanged.
 */
package util;

import android.content.Context;

import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * Stores the forecast and redraws the weather widget's forecast icons.
 */
public class ForecastListener extends WeatherRequestListener implements WeatherClient.ForecastWeatherEventListener {

    public ForecastListener(Context context) {
        super(context);
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        WeatherRepository.getInstance(context).setForecast(forecast);
        WeatherWidgetProvider.refreshWidget(context);
    }
}
