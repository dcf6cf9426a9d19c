/*
 * Plays the launcher and Android around the widgets for tests and the start example. It binds
 * widget ids, sends providers their broadcasts, runs requested service starts in one
 * WeatherService, sets fake location fixes, and reads back widget bitmaps. Each new host restores
 * the static fields of the providers, the repository and BatteryMonitor to their first-loaded
 * values, so singletons and receivers start fresh. Work posted to the main looper runs only when
 * idle is called, which each step here does.
 */
package app.theme.racing.beast.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import owm.OpenWeatherMapStub;
import util.BatteryMonitor;
import util.WeatherRepository;

/**
 * What the launcher and Android do around the widgets in the tests and the start example: binds
 * widgets, sends the providers their broadcasts, runs the service the app starts, and reaches the
 * OpenWeatherMap stand-in through the proxy setting.
 */
public class WidgetHost {

    /** The app's static state as first loaded, put back for each new host. */
    private static final Map<Field, Object> initialState = new HashMap<>();

    /**
     * Robolectric's application for the running test; all broadcasts, settings and services go
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Null until the first requested start; later starts reuse the same controller.
     */
    private ServiceController<WeatherService> service;
    private int startId;
    private int lastWidgetId;

    /**
     * The first host records each non-final static field, and every later host writes the recorded
     * value back. For example, a singleton field set by one test is back to null for the next.
     * Final fields are skipped because they cannot be set back.
     */
    WidgetHost() throws IllegalAccessException {
        for (Class<?> c : new Class<?>[]{WeatherWidgetProvider.class, ClockWidgetProvider.class,
                WeatherRepository.class, BatteryMonitor.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (initialState.containsKey(f)) {
                        f.set(null, initialState.get(f));
                    } else {
                        initialState.put(f, f.get(null));
                    }
                }
            }
        }
    }

    /**
     * Port 0 lets the server pick a free port, which getPort then reports. The proxy properties
     * send plain-HTTP requests from this JVM to that port.
     */
    static OpenWeatherMapStub startWeatherServer() throws Exception {
        OpenWeatherMapStub stub = OpenWeatherMapStub.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
        return stub;
    }

    /**
     * Ids start at 1 and count up per host. The steps follow the launcher: bind, ENABLED, UPDATE
     * with the id, then run any service the provider asked for.
     */
    int place(Class<?> provider) {
        int id = ++lastWidgetId;
        // Binding first means getAppWidgetIds already includes the new id when the provider
        // handles its broadcasts.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, provider));
        send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        send(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        runServices();
        return id;
    }

    void send(Class<?> provider, String action, int... ids) {
        // The explicit component makes only this provider receive the broadcast.
        Intent intent = new Intent(action).setComponent(new ComponentName(app, provider));
        if (ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        }
        app.sendBroadcast(intent);
        idle();
    }

    /** Runs, in one service instance, each start that the app asked for. */
    void runServices() {
        // Drains every start request queued so far; the loop ends when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // The service is created once, with the first intent, as Android does for a
                // service that is already running.
                service = Robolectric.buildService(WeatherService.class, intent).create();
            }
            // startId increases with each start, as the system numbers them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    void setLocation(double lat, double lon) {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Every provider gets the same fix, so whichever provider getBestProvider picks has a
        // location.
        for (String provider : locationManager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(SystemClock.elapsedRealtime());
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }
    }

    Bitmap bitmap(int widgetId, int imageViewId) {
        // getViewFor gives the view inflated from the widget's last RemoteViews; the cast expects
        // the image to be set from a bitmap.
        ImageView image = shadowOf(manager).getViewFor(widgetId).findViewById(imageViewId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The leftmost x at which a color shows in the lower third of a bitmap, or -1. */
    static int leftmost(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only the lower third is scanned: a height of 300 checks rows 200 to 299. Columns go
            // left to right, so the first match is the leftmost. Pixels must match exactly, so
            // blended edge pixels do not count.
            for (int y = bitmap.getHeight() * 2 / 3; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return x;
                }
            }
        }
        return -1;
    }

    /**
     * Up to 200 further checks, 50 ms apart, about 10 seconds in all. The main looper is idled
     * before each check so posted callbacks run, and the test fails with "timed out" if the
     * condition never holds.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            idle();
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    static void idle() {
        // Runs every task that is due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
