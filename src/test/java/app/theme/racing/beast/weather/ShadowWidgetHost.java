/*
 * Adds the launcher's part to Robolectric's widget manager: an update addressed to a provider is
 * spread over every widget id bound to it.
 */
package app.theme.racing.beast.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's part: an update by component reaches every widget of that provider, as on a
 * device. Robolectric itself drops it.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Ids are looked up when the call is made, so a provider with no bound ids receives
        // nothing.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
