/*
 * Robolectric tests with native graphics that place widgets through WidgetHost and judge each job
 * by colours in the widget bitmaps, by click actions, and by what is left registered after
 * removal. host and repository come from WidgetTestBase. Each test places its own widgets, and
 * weather arrives from the server as in the start example.
 */
package app.theme.racing.beast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import util.WeatherSettings;

/** The widgets' jobs, seen in their pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWidgetHost.class)
public class WidgetPictureTest extends WidgetTestBase {

    // The placeholder colours of the weather icons, the battery images and the clock's battery arc.
    private static final int RAIN = 0xFF2979FF;
    private static final int CLOUDS = 0xFFB0BEC5;
    private static final int SNOW = Color.WHITE;
    private static final int CLEAR = 0xFFFFD600;
    /**
     * batteryLevelReachesBothWidgets expects this image at level 45.
     */
    private static final int BATTERY_50 = 0xFFFDD835;
    private static final int CLOCK_ARC = 0xFF69F0AE;

    @Test
    public void placedWidgetShowsTheSavedCitysWeatherAndForecastIcons() throws Exception {
        // The city is saved before placing so the saved-city path is the one taken.
        WeatherSettings.setLocation(host.app.getContentResolver(), "2643743|London");
        int id = host.place(WeatherWidgetProvider.class);
        host.waitFor(() -> repository.getCurrentWeather() != null && repository.getForecast() != null);

        assertEquals("London", repository.getCurrentWeather().weather.location.getCity());
        // Today rain, then clouds and snow, left to right.
        Bitmap bitmap = host.bitmap(id, R.id.widget);
        // leftmost returns -1 when a colour is missing. The assertion then fails, because rain
        // must be at least 0 and the three positions must rise strictly from left to right.
        int rain = WidgetHost.leftmost(bitmap, RAIN);
        int clouds = WidgetHost.leftmost(bitmap, CLOUDS);
        int snow = WidgetHost.leftmost(bitmap, SNOW);
        assertTrue(rain >= 0 && rain < clouds && clouds < snow);
    }

    @Test
    public void withoutSavedCityTheNearestCitysWeatherShows() throws Exception {
        // With no saved city, the same fix is set on every location provider, and the server is
        // expected to answer with Paris for these coordinates.
        host.setLocation(48.9, 2.4);
        int id = host.place(WeatherWidgetProvider.class);
        host.waitFor(() -> repository.getCurrentWeather() != null && repository.getForecast() != null);

        assertEquals("Paris", repository.getCurrentWeather().weather.location.getCity());
        assertTrue(WidgetHost.leftmost(host.bitmap(id, R.id.widget), CLEAR) >= 0);
    }

    @Test
    public void placedClockShowsItsFaceAndTheBatteryArc() throws Exception {
        int id = host.place(ClockWidgetProvider.class);
        Bitmap bitmap = host.bitmap(id, R.id.widget_2);
        // Full alpha at the centre shows the face is drawn; the arc must not appear before any
        // battery level has arrived.
        assertEquals(Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)), 255);
        assertFalse(contains(bitmap, CLOCK_ARC));

        // Level 50 of scale 100, delivered through the application-context receiver.
        sendBattery(50);
        assertTrue(contains(host.bitmap(id, R.id.widget_2), CLOCK_ARC));
    }

    @Test
    public void batteryLevelReachesBothWidgets() throws Exception {
        int weather = host.place(WeatherWidgetProvider.class);
        int clock = host.place(ClockWidgetProvider.class);
        // 45 percent is expected to reach the weather widget's battery image and the clock's arc.
        sendBattery(45);
        assertTrue(contains(host.bitmap(weather, R.id.widget), BATTERY_50));
        assertTrue(contains(host.bitmap(clock, R.id.widget_2), CLOCK_ARC));
    }

    @Test
    public void timeTickRedrawsBothWidgets() throws Exception {
        int weather = host.place(WeatherWidgetProvider.class);
        int clock = host.place(ClockWidgetProvider.class);
        // Both bitmaps are cleared so that any opaque centre pixel afterwards must come from a
        // redraw caused by the tick.
        host.bitmap(weather, R.id.widget).eraseColor(Color.TRANSPARENT);
        host.bitmap(clock, R.id.widget_2).eraseColor(Color.TRANSPARENT);

        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        WidgetHost.idle();
        Bitmap weatherBitmap = host.bitmap(weather, R.id.widget);
        Bitmap clockBitmap = host.bitmap(clock, R.id.widget_2);
        // 0 is a fully transparent pixel, so a non-zero centre means the widget drew again.
        assertNotEquals(0, weatherBitmap.getPixel(weatherBitmap.getWidth() / 2, weatherBitmap.getHeight() / 2));
        assertNotEquals(0, clockBitmap.getPixel(clockBitmap.getWidth() / 2, clockBitmap.getHeight() / 2));
    }

    @Test
    public void tappingEitherClockOpensTheClockApp() {
        ResolveInfo clockApp = new ResolveInfo();
        clockApp.activityInfo = new ActivityInfo();
        clockApp.activityInfo.packageName = "com.example.clock";
        clockApp.activityInfo.name = "AlarmsActivity";
        // The resolving activity is registered before placing, so a clock PendingIntent is built
        // when the widgets are drawn.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), clockApp);
        int weather = host.place(WeatherWidgetProvider.class);
        int clock = host.place(ClockWidgetProvider.class);

        // performClick fires the PendingIntent, and Robolectric records the activity start that
        // the assertion reads.
        shadowOf(host.manager).getViewFor(weather).findViewById(R.id.widget_clock).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(host.app).getNextStartedActivity().getAction());
        shadowOf(host.manager).getViewFor(clock).findViewById(R.id.widget_clock_2).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutClockAppTheClockHasNoTapAction() {
        int clock = host.place(ClockWidgetProvider.class);
        // Nothing resolves the alarms intent here, so the clock view is expected to carry no click
        // listener.
        assertFalse(shadowOf(host.manager).getViewFor(clock).findViewById(R.id.widget_clock_2).hasOnClickListeners());
    }

    @Test
    public void removingTheLastWidgetStopsTheBatteryMonitorAndService() {
        int clock = host.place(ClockWidgetProvider.class);
        // ENABLED is sent to the weather provider without binding an id, so only the clock's id
        // stays bound.
        host.send(WeatherWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        host.runServices();
        // The weather widget is gone; the clock widget is still placed.
        host.send(WeatherWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // One battery receiver must remain, and the service must not be stopped, because the
        // clock's id is still bound.
        assertEquals(1, batteryReceivers());
        assertNull(shadowOf(host.app).getNextStoppedService());

        // The clock widget is removed too: its id no longer belongs to the provider.
        Bitmap clockBitmap = host.bitmap(clock, R.id.widget_2);
        // Binding the id to null removes it from the clock provider's ids, so no widget of either
        // kind remains.
        shadowOf(host.manager).bindAppWidgetId(clock, null);
        host.send(ClockWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // The clock's last picture is expected to be recycled once its provider is disabled.
        assertTrue(clockBitmap.isRecycled());
        assertEquals(0, batteryReceivers());
        assertEquals(WeatherService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    private long batteryReceivers() {
        // Counts registered receivers whose filter includes the battery action.
        return shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)).count();
    }

    private void sendBattery(int level) {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        WidgetHost.idle();
    }

    /**
     * Scans every pixel for an exact colour match; blended pixels do not count.
     */
    private static boolean contains(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

}
