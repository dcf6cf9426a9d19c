/*
 * Renders a clock-and-weather home-screen widget as one bitmap and pushes it to every placed
 * instance of this provider. Lifecycle callbacks start or stop WeatherService and BatteryMonitor,
 * and battery changes arrive through the updateWidgetWith methods, which store the level and
 * rebuild. A rebuild runs buildViewsForLocation, buildLayout, updateDateFormats (which may call
 * fetchWeather), getWidgetBitmap, drawContent and drawBattery, then pushViews. All state is static
 * and shared across calls: the bitmap and canvas, the cached click intent, the last location key,
 * the 12-hour flag, the battery level and widgetState. widgetState also keeps fetchWeather from
 * re-entering itself, and weather results come back asynchronously through listener objects.
 */
package app.theme.racing.beast.weather;

import util.ClockFormatter;
import util.ScreenUtil;
import util.FontCache;
import util.ClockLauncher;
import util.WeatherRepository;
import util.WeatherSettings;
import util.BatteryMonitor;
import util.CitySearchListener;
import util.CurrentWeatherListener;
import util.ForecastListener;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.lang.reflect.Field;
import java.util.Locale;

public class ClockWidgetProvider extends AppWidgetProvider {

	/**
	 * Built once by buildLayout and reused for every later layout; clickIntentReady records that
	 * creation was attempted, so a null result is not retried.
	 */
	private static PendingIntent clickIntent;
	private static boolean clickIntentReady = false;

	/**
	 * A single bitmap and its canvas are shared by all instances and every redraw; releaseBitmaps
	 * drops both so they are rebuilt together.
	 */
	private static Bitmap widgetBitmap ; 
	private static Canvas widgetCanvas ;
	private static final float baseWidthPx = ScreenUtil.dpToPx(1080.0f);
	private static final float baseHeight = ScreenUtil.dpToPx(524.0f);
	private static final float baseHeightHd = ScreenUtil.dpToPx(524.0f);

	/**
	 * Above 1080 px of screen width the base height grows by 20 percent; the HD height does the
	 * same only above 1920 px.
	 */
	private static final float scaledHeight = ScreenUtil.getScreenWidth() > 1080 ? baseHeight * 120.0f / 100.0f:baseHeight;
    private static final float scaledHeightHd = ScreenUtil.getScreenWidth() > 1920 ? baseHeightHd * 120.0f / 100.0f:baseHeightHd;
    /**
     * Example: on a 1440 px wide screen only scaledHeight is enlarged, so heightRatio is 1/1.2,
     * about 0.83. At 1080 px or less, or above 1920 px, both or neither are scaled and the ratio
     * is 1.
     */
    private static final float heightRatio = scaledHeightHd / scaledHeight;
    private static final float widthRatio = scaledHeight / baseWidthPx;
    /**
     * The width follows the screen width times the base height-to-width ratio, but is capped at
     * scaledHeight.
     */
    private static final int bitmapWidth = Math.min((int)(ScreenUtil.getScreenWidth() * widthRatio), (int)scaledHeight);

    private static final int bitmapHeight = (int)(bitmapWidth * heightRatio);
	/**
	 * Transparent margin added on each side of the drawing area when the bitmap is allocated.
	 */
	private static final int padding = ScreenUtil.dpToPx(10.0f); 

	private static String lastLocation = "";
	private static boolean is12HourClock = false;
	private static String[] dayNames = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
	/**
	 * Used as the divisor that turns fixed offsets such as 356 and 276 into fractions of the
	 * background height.
	 */
	private static final int baseHeightDp = ScreenUtil.pxToDp(baseHeight);
	private static final int baseHeightDpHd = ScreenUtil.pxToDp(baseHeightHd);

	/**
	 * Percentage from 0 to 100 set by the updateWidgetWith methods and read by drawBattery; 0
	 * hides the indicator.
	 */
	public static int batteryLevel = 0; 
	private static String unitCelsius = "C";
	private static String unitFahrenheit = "F";
	public enum WidgetState{
		UNKOWN,
		LOADDING,
		SUCESSED,
		FAILED,
		NOPROVIDER
	}

	/**
	 * Starts as UNKOWN, which together with missing weather data makes updateDateFormats trigger
	 * the first fetch.
	 */
	private static WidgetState widgetState = WidgetState.UNKOWN;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every periodic update is handed to the service, which decides when to redraw.
		WeatherService.refresh(context);
	}

	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bundle newOptions) {

	}

	@Override
	public void onEnabled(Context context) {
		// Called for the first placed instance, so the service and battery monitor run only while
		// at least one widget exists.
		WeatherService.start(context);
		BatteryMonitor.start(context);
	}

	@Override
	public void onDisabled(Context context) {
		// Runs when the last instance is removed, so the shared bitmap and the battery monitor are
		// released together.
		releaseBitmaps();
		BatteryMonitor.stop(context);
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
	}


	/**
	 * Lets outside callers such as the weather listeners move the state; the new value is returned
	 * for convenience.
	 */
	public static WidgetState setState(WidgetState s) {
		widgetState = s;
		return widgetState;
	}

	public static void updateViews(Context context, RemoteViews views) {
		pushViews(context, views);
	}

	public static void updateWeather(Context context, String locCode) {
		loadWeather(context, locCode);
	}

	public static RemoteViews buildLocationViews(Context context) {
		return buildViewsForLocation(context);
	}

	public static void refreshWidget(Context context) {
		pushViews(context, buildViewsForLocation(context));
	}





	/**
	 * A true flag forces a weather fetch through updateDateFormats; otherwise only the clock, date
	 * and battery are redrawn.
	 */
	public static void updateWidgetWithBattery(Context context, boolean isFullUpdate, int level) {
		batteryLevel = level;

		RemoteViews views = buildLayout(context, isFullUpdate);
		pushViews(context, views);
	}
	/**
	 * Unlike updateWidgetWithBattery, whether to refetch is decided by comparing the stored
	 * location key.
	 */
	public static void updateWidgetWithLevel(Context context, int level) {
		batteryLevel = level;

		RemoteViews views = buildViewsForLocation(context);
		pushViews(context, views);
	}


	private static void releaseBitmaps(){
		// The canvas is cleared even when the bitmap was already recycled, so getWidgetBitmap
		// never draws into a stale canvas.
		if (widgetBitmap != null && !widgetBitmap.isRecycled()){
			widgetBitmap.recycle();
			widgetBitmap = null;
		}
		if (widgetCanvas != null) {
			widgetCanvas = null;
		}
	}

	private static RemoteViews buildLayout(Context context, boolean fullUpdate) {
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_main_2);
		updateDateFormats(context, fullUpdate);
		// Date formats are set before the bitmap is drawn because drawContent reads the formatted
		// strings from ClockFormatter.
		views.setImageViewBitmap(R.id.widget_2, getWidgetBitmap(context));

		if (!clickIntentReady) {
			clickIntent = ClockLauncher.createPendingIntent(context);
			clickIntentReady = true;
		}

		if (clickIntent != null) {
			views.setOnClickPendingIntent(R.id.widget_clock_2, clickIntent);
		}

		return views;
	}

	private static RemoteViews buildViewsForLocation(Context context) {
		String currentLocation = WeatherLocationPreference.toLocationKey(WeatherSettings.getLocation(context.getContentResolver()));
		RemoteViews views;

		// A full update runs when the key changed, unless both keys are empty. Examples: last ""
		// and current "A" gives a full update and stores "A"; last "A" and current "" also gives
		// one and stores ""; both empty gives a plain redraw.
		if (!(TextUtils.isEmpty(currentLocation) && TextUtils.isEmpty(lastLocation)) && !lastLocation.equals(currentLocation)) {
			lastLocation = currentLocation;
			views = buildLayout(context, true);
		} else {
			views = buildLayout(context, false);
		}

		return views;
	}

	private static void updateDateFormats(Context context, boolean fullUpdate) {
		if (DateFormat.is24HourFormat(context)) {
			ClockFormatter.getInstance().setTimeFormat("HH", "mm");
			is12HourClock = false;
		} else {
			ClockFormatter.getInstance().setTimeFormat("hh", "mm");
			is12HourClock = true;
		}

		// For China the date uses Chinese month and day suffixes, while weekday names are taken
		// from the English locale.
		if (Locale.getDefault().getCountry().equals("CN")) {
			ClockFormatter.getInstance().setDateFormat("MM月", "dd日", "yyyy年");
			ClockFormatter.getInstance().setWeekFormat("EEE", Locale.ENGLISH);
		} else {
			ClockFormatter.getInstance().setDateFormat("MMM", "dd", "yyyy");
			ClockFormatter.getInstance().setWeekFormat("EEE", Locale.getDefault());
		}

		ClockFormatter.getInstance().update(context);

		// Fetching happens on a forced update, or when no current weather is stored and no fetch
		// has been attempted yet.
		if ((WeatherRepository.getInstance(context).getCurrentWeather() == null && widgetState == WidgetState.UNKOWN) || fullUpdate) {
			fetchWeather(context);
		}
	}


	private static Bitmap getWidgetBitmap(Context context) {
		if (widgetBitmap == null) {
			widgetBitmap = Bitmap.createBitmap(bitmapWidth + padding * 2, bitmapHeight + padding * 2, Bitmap.Config.ARGB_8888);
		}

		if (widgetCanvas == null) {
			widgetCanvas = new Canvas(widgetBitmap);
		}
		// Drawing only adds pixels, so the reused bitmap is cleared first or the previous frame
		// would show through.
		widgetBitmap.eraseColor(Color.TRANSPARENT);
		drawContent(context);

		return widgetBitmap;
	}

	private static void drawContent(Context context) {
		Paint paint;
		String locale = Locale.getDefault().getCountry();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Resources are decoded on every redraw; the identity matrix leaves the background copy at
		// its original size.
		Bitmap widgetBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
		Bitmap hourText = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font);
		Bitmap minuteText = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget2_font2);

		int bw,bh,left,top;
		Matrix  matrix = new Matrix();
		matrix.postScale(1, 1);
		widgetBg  = Bitmap.createBitmap(widgetBg, 0, 0, widgetBg.getWidth(), widgetBg.getHeight(), matrix, true);
		bw = widgetBg.getWidth();
		bh = widgetBg.getHeight();
		// Centers the background in the padded area. Example: bitmapWidth 500, background 460,
		// padding 10 gives left = 10 + 20 = 30; a background wider than bitmapWidth pushes left
		// below the padding.
		left = padding + (bitmapWidth  - bw)/2;
		top = padding + (bitmapHeight - bh)/2;

		widgetCanvas.drawBitmap(widgetBg, left,top, paint);
		widgetCanvas.drawBitmap(hourText, left + (bw - hourText.getWidth())/2,  top + (bh - hourText.getHeight())/2, paint);
		widgetCanvas.drawBitmap(minuteText, left +(bw - minuteText.getWidth())/2, top +(int)(bh * 7/100.0f), paint);


			String strAMPM = ClockFormatter.getInstance().getAmPm();
			String strHour = ClockFormatter.getInstance().getHour();
			String strMinute = ClockFormatter.getInstance().getMinute();

		String strMonth = ClockFormatter.getInstance().getMonth();
		String strDay   = ClockFormatter.getInstance().getDay();
		String strDayName     = ClockFormatter.getInstance().getWeekDay();
		String strDayId   = ClockFormatter.getInstance().getDayId();

		Rect bounds = new Rect();
		// The clock is drawn only when both hour and minute are present, joined as "HH:mm" or
		// "hh:mm".
		if (!TextUtils.isEmpty(strHour) && !TextUtils.isEmpty(strMinute)) {
			strHour = strHour + ":" + strMinute;
			paint.setTypeface(FontCache.getTypeface(context, context.getResources().getString(R.string.hour_font_type_2)));
			if (locale.equals("CN")) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(context.getResources().getDimension(R.dimen.hour_font_size_2));
			paint.setColor(context.getResources().getColor(R.color.hour_font_color_2));
			paint.getTextBounds(strHour, 0, strHour.length(), bounds);
			int xPos = left + (int)((bw - strHour.length())/2);
			// The vertical spot is 356 parts of the background height per baseHeightDpHd, in
			// integer division, plus the text height and 7 dp.
			float yPos = top + bh * 356 / baseHeightDpHd + bounds.height() + ScreenUtil.dpToPx(7.0f);//y pos for the clock
			widgetCanvas.drawText(strHour,xPos, yPos, paint);
		}


			// AM/PM shows only in 12-hour mode, upper-cased, at the 276 fraction, the same row
			// that drawBattery uses as its dial center.
			if (is12HourClock && !TextUtils.isEmpty(strAMPM)) {
				strAMPM = strAMPM.toUpperCase();
				paint.setTypeface(FontCache.getTypeface(context, context.getResources().getString(R.string.pm_font_type_2)));
				if (locale.equals("CN")) {
					paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(context.getResources().getDimension(R.dimen.pm_font_size_2));
				paint.setColor(context.getResources().getColor(R.color.pm_font_color_2));
				paint.getTextBounds(strAMPM, 0, strAMPM.length(), bounds);
				int ampm_x = left + (int)((bw - strAMPM.length())/2);
				float ampm_y = top + bh * 276 / baseHeightDpHd + bounds.height() - ScreenUtil.dpToPx(3.0f);
				widgetCanvas.drawText(strAMPM, ampm_x + ScreenUtil.dpToPx(2.0f), ampm_y, paint);
			}



		// The date line needs all four parts; if one is empty, no date is drawn.
		if (!TextUtils.isEmpty(strDayName) && !TextUtils.isEmpty(strDay) && !TextUtils.isEmpty(strDayId) && !TextUtils.isEmpty(strMonth)) {
			// the day id names a string resource holding the localized text
			Class<R.string> res=R.string.class;
			try {
				// When the lookup fails, the exception is printed and the raw day id text is drawn
				// instead.
				Field field=res.getField(strDayId);
				int str_id = field.getInt(new R.string());
				strDayId = context.getResources().getString(str_id);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

			if (locale.equals("CN")) {
				strDayName = strMonth + strDay+strDayName + "/" + strDayId;
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			} else {
				// Outside China the text reads weekday, day, month, a slash, then the localized
				// day text, for example "Mon 05 Jan/…".
				strDayName = strDayName + " " + strDay + " " + strMonth + "/"+strDayId;
				paint.setTypeface(FontCache.getTypeface(context, context.getResources().getString(R.string.date_font_type_2)));
			}
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(context.getResources().getDimension(R.dimen.date_font_size_2));
			paint.setColor(context.getResources().getColor(R.color.date_font_color_2));
			paint.getTextBounds(strDayName, 0, strDayName.length(), bounds);
			int date_x = left + (bw) / 2;
			float date_y = top + (bh) / 2;
			Path path = new Path();
			// The date follows a clockwise circle of 30 dp radius around the background center,
			// starting 47 dp along the path.
			path.addCircle(date_x,date_y, ScreenUtil.dpToPx(30.0f), Path.Direction.CW);
			widgetCanvas.drawTextOnPath(strDayName, path, ScreenUtil.dpToPx(47.0f), 0, paint);
		}
		// The battery indicator is painted last, on top of the clock and date.
		drawBattery(context);

	}


	public static void drawBattery(Context context) {
		Paint paint;

		Bitmap widgetBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_bg_2);
		Bitmap battery_dot = BitmapFactory.decodeResource(context.getResources(), R.drawable.battery2_sp);
		int bw,bh,left,top,centerX,centerY;
		Matrix  matrix = new Matrix();
		matrix.postScale(1, 1);
		widgetBg  = Bitmap.createBitmap(widgetBg, 0, 0, widgetBg.getWidth(), widgetBg.getHeight(), matrix, true);

		bw = widgetBg.getWidth();
		bh = widgetBg.getHeight();
		left = padding + (bitmapWidth  - bw)/2;
		top = padding + (bitmapHeight - bh)/2;
		centerX= left + (widgetBg.getWidth()/2);
		// The dial center matches the AM/PM row, at 276 parts of the height per baseHeightDpHd.
		centerY= top + bh * 276 / baseHeightDpHd;


		// the indicator sweeps 225 degrees from its start angle as the level goes from 0 to 100
		int startPoint = 245;
		int endPoint = 470;
		// Example: level 50 gives 245 + 50 × 225 / 100 = 357.5, truncated to 357 degrees of
		// rotation for the dot.
		int deg = (int)(startPoint + batteryLevel * (endPoint - startPoint)/100.0f);
		int battery_left = centerX - battery_dot.getWidth()/2;
		int battery_top = centerY - battery_dot.getHeight() - ScreenUtil.dpToPx(12.0f);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// At level 0 neither the dot nor the arc is drawn.
		if (batteryLevel > 0) {
			drawRotatedBitmap(widgetCanvas, battery_dot, battery_left, battery_top, centerX, centerY, paint, deg);

			Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint1.setStrokeWidth(ScreenUtil.dpToPx(1.0f));
			paint1.setColor(context.getResources().getColor(R.color.battery_font_color_2));
			paint1.setStyle(Paint.Style.STROKE);
			// The arc's bounding oval is inset to 6 to 94 percent of the width and 8 to 96 percent
			// of the height.
			RectF oval = new RectF((int)(bw * 6/100.0f) + left, (int)(bh * 8/100.0f) + top, (int)(bw * 94/100.0f) + left, (int)(bh * 96/100.0f) + top);
			// Example: level 50 sweeps 113 degrees from the 157-degree start; level 100 sweeps
			// 226.
			int sweepAngle = (int)(batteryLevel * 226 / 100.0f);
			widgetCanvas.drawArc(oval, 157, sweepAngle, false, paint1);

		}



	}


	public static void fetchWeather(Context context) {
		// The LOADDING check stops the nested buildViewsForLocation call from re-entering here
		// through updateDateFormats. Here the state leaves LOADDING only on the failure paths;
		// otherwise it changes only through setState.
		if (widgetState != WidgetState.LOADDING) {
			widgetState = WidgetState.LOADDING;
			// The returned views are discarded; the call refreshes the stored location key and
			// redraws the shared bitmap.
			buildViewsForLocation(context);
			String locCode = WeatherLocationPreference.toLocationKey(WeatherSettings.getLocation(context.getContentResolver()));
			// With no saved location, the city is looked up from the device position and the
			// result goes to CitySearchListener.
			if (TextUtils.isEmpty(locCode)) {
				String bestLocationProviderName = WeatherSettings.getLocationProvider(context);
				// With no location provider the state becomes NOPROVIDER and the widget is redrawn
				// and pushed.
				if (bestLocationProviderName == null) {
					widgetState = WidgetState.NOPROVIDER;
					buildViewsForLocation(context);
					refreshWidget(context);
				} else {
					WeatherClient client = WeatherRepository.getInstance(context).getClient();
					if (client != null) {
						try {
							client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CitySearchListener(context));
						} catch (LocationProviderNotFoundException | SecurityException e) {
							// Both a missing provider and a denied location permission mark the
							// fetch as failed and push a redraw.
							widgetState = WidgetState.FAILED;
							pushViews(context, buildViewsForLocation(context));
						}
					} else {
						widgetState = WidgetState.FAILED;
						pushViews(context, buildViewsForLocation(context));
					}
				}
			} else {
				loadWeather(context, locCode);
			}
		}
	}



	/**
	 * Fails fast with a redraw when no client exists; otherwise it configures the client and
	 * issues two asynchronous requests.
	 */
	private static void loadWeather(Context context, String locCode) {
		WeatherClient client = WeatherRepository.getInstance(context).getClient();
		if (client == null) {
			widgetState = WidgetState.FAILED;
			pushViews(context, buildViewsForLocation(context));
			return;
		}
		WeatherConfig config = WeatherRepository.getInstance(context).getConfig();

				config.ApiKey = "YOUR_API_KEY";

		config.maxResult = 3;
		config.numDays = 3;
		config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;
		client.updateWeatherConfig(config);

		WeatherRequest request = new WeatherRequest(locCode);

		// Current conditions and the forecast share one request, each with its own listener.
		client.getCurrentCondition(request, new CurrentWeatherListener(context));
		client.getForecastWeather(request, new ForecastListener(context));
	}




	private static void pushViews(Context context, RemoteViews views) {
		// Naming the provider class updates every placed instance with the same views.
		ComponentName name = new ComponentName(context, ClockWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(name, views);
	}

	// centerX, centerY 旋转中心点 x，y
	static void drawRotatedBitmap(Canvas canvas, Bitmap b, float left, float top, float centerX, float centerY, Paint paint, float deg) {
		widgetCanvas.save();
		// A zero angle skips both rotations; otherwise the canvas turns about the given center,
		// the bitmap is drawn, and the turn is undone.
		if(deg != 0){
			canvas.rotate(deg,centerX,centerY);
		}
		canvas.drawBitmap(b, left, top, paint);
		if(deg != 0){
			canvas.rotate(-deg,centerX,centerY);
		}
		widgetCanvas.restore();

	}


}
