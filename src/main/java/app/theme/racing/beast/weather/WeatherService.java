/*
 * A started, unbound service whose main job is to hold a receiver for the system's minute tick,
 * which Android delivers only to receivers registered at runtime, and to redraw both widgets on
 * each tick. start() starts it plainly, while refresh() adds ACTION_REFRESH, which makes
 * onStartCommand redraw the battery view and the clock. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the service.
 */
package app.theme.racing.beast.weather;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps both widgets' clocks running: while it runs, each minute's ACTION_TIME_TICK redraws
 * them. Started with the refresh action, it reloads the weather too.
 */
public class WeatherService extends Service {

    static final String ACTION_REFRESH = "app.theme.racing.beast.weather.action.REFRESH";

    /**
     * One receiver object per service: registerReceiver and unregisterReceiver must be given the
     * same instance.
     */
    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherWidgetProvider.refreshWidget(context);
            ClockWidgetProvider.refreshWidget(context);
        }
    };

    /**
     * Starting an already running service creates no second instance; onStartCommand runs again
     * with no action and does nothing.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, WeatherService.class));
    }

    public static void refresh(Context context) {
        context.startService(new Intent(context, WeatherService.class).setAction(ACTION_REFRESH));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates this sticky service after killing it, so
        // the null check keeps such a restart from failing.
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            WeatherWidgetProvider.refreshBattery(this, true, WeatherWidgetProvider.batteryLevel);
            ClockWidgetProvider.refreshWidget(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // the tick receiver back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(tickReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
