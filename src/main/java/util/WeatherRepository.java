/*
 * A process-wide singleton holding the app's OpenWeatherMap client, its WeatherConfig, and the
 * last current weather and forecast received. The request listeners write the results, and the
 * widgets and tests read them back. It is built once from the application context. The client is
 * null if building failed, and callers check for that.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * The one weather client and config of the app, and the last weather it loaded.
 */
public class WeatherRepository {

    private static WeatherRepository instance;

    /**
     * The same object is handed to the client builder and returned by getConfig.
     */
    private final WeatherConfig config = new WeatherConfig();
    private final WeatherClient client;
    /**
     * These are null until the first successful request; each later success replaces them.
     */
    private CurrentWeather currentWeather;
    private WeatherForecast forecast;

    private WeatherRepository(Context context) {
        WeatherClient built;
        try {
            // The builder attaches the context it is given, which getInstance always passes as the
            // application context.
            built = new WeatherClient.ClientBuilder()
                    .attach(context)
                    .provider(new OpenweathermapProviderType())
                    .httpClient(WeatherDefaultClient.class)
                    .config(config)
                    .build();
        } catch (WeatherProviderInstantiationException e) {
            e.printStackTrace();
            built = null;
        }
        // Assigning through the local gives the final field a value on both the success and the
        // failure path.
        client = built;
    }

    public static synchronized WeatherRepository getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to a short-lived
            // context.
            instance = new WeatherRepository(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherConfig getConfig() {
        return config;
    }

    /** Null when the client could not be built. */
    public WeatherClient getClient() {
        return client;
    }

    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(CurrentWeather currentWeather) {
        this.currentWeather = currentWeather;
    }

    public WeatherForecast getForecast() {
        return forecast;
    }

    public void setForecast(WeatherForecast forecast) {
        this.forecast = forecast;
    }
}
