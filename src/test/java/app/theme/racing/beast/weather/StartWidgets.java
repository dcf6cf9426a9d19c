/*
 * A runnable example that drives the app end to end under Robolectric with native graphics. It
 * points HTTP at the OpenWeatherMapStub server, saves a city, and places one widget of each kind.
 * It then sends a battery broadcast and a minute tick, and waits until both the current weather
 * and the forecast are stored. Last, it writes both widget bitmaps as PNG files and prints the
 * states, city, temperature, condition and forecast length.
 */
package app.theme.racing.beast.weather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import owm.OpenWeatherMapStub;
import util.WeatherRepository;
import util.WeatherSettings;

/**
 * Starts the app as a launcher would, with Robolectric playing Android and the OpenWeatherMap
 * stand-in playing the weather server: places one widget of each kind, hands them a battery level
 * and a clock tick, waits for London's weather, and writes both widgets' pictures to target/.
 * Run it with: mvn -q test -Dtest=StartWidgets
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWidgetHost.class)
public class StartWidgets {

    @Test
    public void start() throws Exception {
        // The server and proxy properties are set up first so every weather request made while
        // placing widgets goes to the server.
        OpenWeatherMapStub server = WidgetHost.startWeatherServer();
        WidgetHost host = new WidgetHost();
        // The city is saved before placing, so the first update loads the saved city instead of
        // searching by device location.
        WeatherSettings.setLocation(host.app.getContentResolver(), "2643743|London");
        int weather = host.place(WeatherWidgetProvider.class);
        int clock = host.place(ClockWidgetProvider.class);
        // Level 76 of scale 100 reaches both widgets as 76 percent through BatteryMonitor.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The tick reaches the receiver of the service that placing the widgets started.
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        WidgetHost.idle();
        WeatherRepository repository = WeatherRepository.getInstance(host.app);
        // The requests answer off the main thread, so waitFor polls and idles the main looper
        // between checks.
        host.waitFor(() -> repository.getCurrentWeather() != null && repository.getForecast() != null);
        // The server stops only after both results are stored; the pictures and printout use the
        // stored data.
        server.stop();

        write(host.bitmap(weather, R.id.widget), "target/weather-widget.png");
        write(host.bitmap(clock, R.id.widget_2), "target/clock-widget.png");
        System.out.println("Weather widget: " + state(WeatherWidgetProvider.class, "loadState")
                + ", " + repository.getCurrentWeather().weather.location.getCity()
                + " " + repository.getCurrentWeather().weather.temperature.getTemp() + " F, "
                + repository.getCurrentWeather().weather.currentCondition.getCondition()
                + ", forecast of " + repository.getForecast().getForecast().size() + " days");
        System.out.println("Clock widget: " + state(ClockWidgetProvider.class, "widgetState"));
        System.out.println("Pictures: target/weather-widget.png, target/clock-widget.png");
    }

    /**
     * Reads a private static field by reflection, which is why the object passed to get is null.
     */
    private static Object state(Class<?> provider, String field) throws ReflectiveOperationException {
        Field f = provider.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
