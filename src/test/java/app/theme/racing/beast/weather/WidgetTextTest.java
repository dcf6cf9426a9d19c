/*
 * Robolectric tests that place widgets through WidgetHost, wait until the WeatherRepository holds
 * data, and then check the strings the widgets drew. Those strings come from
 * ShadowTextCanvas.take(), which is also called before every test with its result dropped.
 * Settings changes are made by writing system settings or by calling preference listeners and
 * dialog callbacks directly. The last four tests call the formatting, icon and key helpers
 * directly and need neither the server nor the host.
 */
package app.theme.racing.beast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.theme.weather.pref.WeatherLocationPreference;
import util.WeatherIcons;
import util.WeatherSettings;

/** The widgets' jobs, seen in the text they draw, and the rules behind them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowWidgetHost.class, ShadowTextCanvas.class})
public class WidgetTextTest extends WidgetTestBase {

    @Before
    public void forgetEarlierText() {
        ShadowTextCanvas.take();
    }

    @Test
    public void temperatureShowsInTheUnitChosenInSettings() throws Exception {
        // The saved location has the form "id|name", the same form toLocationKey splits below.
        WeatherSettings.setLocation(host.app.getContentResolver(), "2643743|London");
        host.place(WeatherWidgetProvider.class);
        // Both the current weather and the forecast must have arrived before the drawn text is
        // read.
        host.waitFor(() -> repository.getCurrentWeather() != null && repository.getForecast() != null);
        assertTrue(ShadowTextCanvas.take().contains("53\u00B0F"));

        WeatherActivity settings = Robolectric.setupActivity(WeatherActivity.class);
        ListPreference unit = (ListPreference) settings.findPreference(settings.getString(R.string.pref_key_temp_unit));
        // Calls the listener directly instead of tapping the list. The redraw must then show 12°C,
        // which matches the temperatureFormatting test: (53 − 32) × 5/9 = 11.67, rounded to 12.
        unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "C");
        assertTrue(ShadowTextCanvas.take().contains("12\u00B0C"));
    }

    @Test
    public void tapOnWeatherOpensSettingsWhereATypedCityIsSearchedAndSaved() throws Exception {
        // The host reports this position. The forecast loaded for it is later kept as
        // parisForecast.
        host.setLocation(48.9, 2.4);
        int id = host.place(WeatherWidgetProvider.class);
        host.waitFor(() -> repository.getCurrentWeather() != null && repository.getForecast() != null);
        // Taps the weather area of the placed widget. The intent that tap starts is then used to
        // build the settings activity.
        shadowOf(host.manager).getViewFor(id).findViewById(R.id.widget_weather).performClick();
        WeatherActivity settings = Robolectric.buildActivity(WeatherActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        // Opening the settings screen is expected to ask for coarse location first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

        WeatherLocationPreference city = (WeatherLocationPreference) settings.findPreference(
                settings.getString(R.string.pref_key_location));
        // Kept only to compare by reference. Any newly loaded forecast object satisfies the !=
        // check below.
        Object parisForecast = repository.getForecast();
        city.getEditText().setText("tokyo");
        // Simulates pressing OK and then the dialog closing. The search and the save are expected
        // to follow from these two calls.
        city.onClick(null, DialogInterface.BUTTON_POSITIVE);
        city.onDismiss(null);
        // The search result must be saved as "id|name", not as the typed text.
        host.waitFor(() -> "1850147|Tokyo".equals(WeatherSettings.getLocation(host.app.getContentResolver())));
        host.waitFor(() -> repository.getCurrentWeather() != null
                && "Tokyo".equals(repository.getCurrentWeather().weather.location.getCity())
                && repository.getForecast() != parisForecast);
        // 64°F is the Tokyo temperature in the default unit, as 53°F was for London.
        assertTrue(ShadowTextCanvas.take().contains("64\u00B0F"));
    }

    @Test
    public void withoutAnyLocationProviderTheNoLocationTextShows() throws Exception {
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        // Turns off every provider so no position can be found. No wait follows because the text
        // is expected on the first draw.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        host.place(WeatherWidgetProvider.class);
        assertTrue(ShadowTextCanvas.take().contains("No location"));
    }

    @Test
    public void anUnknownCityShowsTheNoDataText() throws Exception {
        // The test's name takes id 1 as a city the server does not know.
        WeatherSettings.setLocation(host.app.getContentResolver(), "1|Nowhere");
        host.place(WeatherWidgetProvider.class);
        // Polls take() itself, so the check passes as soon as one draw includes the text.
        host.waitFor(() -> ShadowTextCanvas.take().contains("No weather data"));
    }

    @Test
    public void clockFollowsThe12Or24HourSetting() throws Exception {
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The time is read before and after the draw, so the check still holds if the minute
        // changes in between.
        String before = now("HH:mm");
        host.place(ClockWidgetProvider.class);
        List<String> text = ShadowTextCanvas.take();
        assertTrue(text.contains(before) || text.contains(now("HH:mm")));
        // In 24-hour mode no AM/PM marker may appear. The marker is compared in upper case.
        assertFalse(text.contains(now("a").toUpperCase(Locale.ROOT)));

        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
        before = now("hh:mm");
        // Redraws the placed widget under the new setting without placing it again.
        ClockWidgetProvider.refreshWidget(host.app);
        text = ShadowTextCanvas.take();
        assertTrue(text.contains(before) || text.contains(now("hh:mm")));
        assertTrue(text.contains(now("a").toUpperCase(Locale.ROOT)));
    }

    @Test
    public void temperatureFormatting() {
        assertEquals("53", WeatherSettings.formatTemperature(53, false));
        // The second argument converts Fahrenheit to Celsius: 32 gives 0, and 0 gives −17.78,
        // rounded to −18.
        assertEquals("12", WeatherSettings.formatTemperature(53, true));
        assertEquals("0", WeatherSettings.formatTemperature(32, true));
        assertEquals("-18", WeatherSettings.formatTemperature(0, true));
    }

    @Test
    public void weatherIconsFollowTheConditionCodeRanges() {
        // The icon follows the hundreds of the code: 2xx storm, 3xx and 5xx rain, 6xx snow, 7xx
        // fog, 800 clear, 80x clouds.
        assertEquals(R.drawable.weather_storm, WeatherIcons.getIcon("Thunderstorm", 211));
        assertEquals(R.drawable.weather_rain, WeatherIcons.getIcon("Drizzle", 301));
        assertEquals(R.drawable.weather_rain, WeatherIcons.getIcon("Rain", 502));
        assertEquals(R.drawable.weather_snow, WeatherIcons.getIcon("Snow", 601));
        assertEquals(R.drawable.weather_fog, WeatherIcons.getIcon("Mist", 741));
        assertEquals(R.drawable.weather_clear, WeatherIcons.getIcon("Clear", 800));
        assertEquals(R.drawable.weather_clouds, WeatherIcons.getIcon("Clouds", 803));
    }

    @Test
    public void locationKeyIsTheSavedCityId() {
        // The key is the part before '|', or the whole string if there is no '|'. Empty and null
        // both give "".
        assertEquals("2643743", WeatherLocationPreference.toLocationKey("2643743|London"));
        assertEquals("2643743", WeatherLocationPreference.toLocationKey("2643743"));
        assertEquals("", WeatherLocationPreference.toLocationKey(""));
        assertEquals("", WeatherLocationPreference.toLocationKey(null));
    }

    // Formats the current moment with the default locale.
    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
