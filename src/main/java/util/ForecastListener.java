package util;

import android.content.Context;

import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * Stores the forecast and redraws the weather widget's forecast icons. An error, such as an
 * unknown city, leaves both widgets in the FAILED state.
 */
public class ForecastListener implements WeatherClient.ForecastWeatherEventListener {

    private final Context context;

    public ForecastListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        WeatherRepository.getInstance(context).setForecast(forecast);
        WeatherWidgetProvider.refreshWidget(context);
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
