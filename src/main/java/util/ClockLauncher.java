/*
 * Builds the tap action for the clock views: a PendingIntent that shows the alarms, or null when
 * nothing can handle it, so callers can leave the view without a click action.
 */
package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

/**
 * The click action that opens the device's clock app.
 */
public class ClockLauncher {

    /** Returns null when no installed activity shows the alarms. */
    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        // The check comes first so no PendingIntent is made for an intent that no activity
        // resolves.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return null;
        }
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
