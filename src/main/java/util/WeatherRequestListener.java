/*
 * The base class of the weather-library listeners. It keeps the context and routes both error
 * callbacks to showFailed, which sets both providers' states to FAILED and redraws both widgets.
 * Subclasses add their success callback, and CitySearchListener also calls showFailed when no city
 * is found.
 */
package util;

import android.content.Context;

import app.theme.racing.beast.weather.ClockWidgetProvider;
import app.theme.racing.beast.weather.WeatherWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;

/**
 * What the weather listeners share: a failed request, such as an unknown city, leaves both
 * widgets in the FAILED state, showing the no-data text.
 */
abstract class WeatherRequestListener implements WeatherClient.WeatherClientListener {

    /**
     * Package-visible so subclasses can use it in their callbacks.
     */
    final Context context;

    WeatherRequestListener(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        showFailed();
    }

    @Override
    public void onConnectionError(Throwable t) {
        showFailed();
    }

    void showFailed() {
        // The states are set before the redraws, so both widgets draw their failed look.
        WeatherWidgetProvider.setLoadState(WeatherWidgetProvider.LoadState.FAILED);
        ClockWidgetProvider.setState(ClockWidgetProvider.WidgetState.FAILED);
        WeatherWidgetProvider.refreshWidget(context);
        ClockWidgetProvider.refreshWidget(context);
    }
}
