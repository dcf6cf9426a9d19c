/*
 * Keeps at most one ACTION_BATTERY_CHANGED receiver, registered on the application context, which
 * turns each broadcast into a percentage and hands it to both widget providers. start does nothing
 * when the receiver already exists. stop does nothing while either provider still has a widget id;
 * otherwise it unregisters the receiver and stops WeatherService. Both methods are synchronized on
 * the class, so they cannot interleave on the shared field.
 */
package util;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.theme.racing.beast.weather.ClockWidgetProvider;
import app.theme.racing.beast.weather.WeatherService;
import app.theme.racing.beast.weather.WeatherWidgetProvider;

/**
 * One battery receiver for both widgets, on the application context.
 */
public class BatteryMonitor {

    /**
     * Null means not registered. The field is both the flag that start checks and the handle that
     * stop unregisters.
     */
    private static BroadcastReceiver receiver;

    public static synchronized void start(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Multiplying before dividing keeps integer division from truncating to 0. Level
                // 38 of scale 50 gives 3800 / 50 = 76. A missing level counts as 0, and a missing
                // scale as 100.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                WeatherWidgetProvider.setBatteryLevel(context, level);
                ClockWidgetProvider.updateWidgetWithLevel(context, level);
            }
        };
        // Registering on the application context lets the receiver outlive the caller's component.
        // stop must unregister on that same context.
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Stops the receiver and the service once no widget of either kind is left. */
    public static synchronized void stop(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The ids of both providers are checked, so removing all widgets of one kind keeps the
        // monitor running for the other kind.
        if (manager.getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)).length > 0) {
            return;
        }
        if (receiver != null) {
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        // The service is stopped even when the receiver was already gone.
        context.stopService(new Intent(context, WeatherService.class));
    }
}
