/*
 * Renders a home-screen app widget as one bitmap that combines an analog clock face, the date,
 * weekday names for today and the next two days, weather icons, the temperature or a load-status
 * message, and a battery gauge. Refreshes go through buildViews or renderWidget. Those first set
 * the clock and date formats and may start a weather load, then redraw the shared static bitmap
 * through drawWidget and drawBattery, and updateWidget pushes the RemoteViews to the widget.
 * Weather loading runs through loadWeather, which first looks up a city from the device location
 * when none is saved, and then requestWeather, which asks the client for current conditions and a
 * forecast. drawWidget reads weather only from WeatherRepository, never from those calls. Static
 * fields hold the reused bitmap and canvas, the last location key, the load state and the battery
 * level, so every draw in the process shares them.
 */
package app.theme.racing.beast.weather;

import util.BatteryMonitor;
import util.CitySearchListener;
import util.ClockFormatter;
import util.ClockLauncher;
import util.CurrentWeatherListener;
import util.DateUtil;
import util.FontCache;
import util.ForecastListener;
import util.ScreenUtil;
import util.WeatherIcons;
import util.WeatherRepository;
import util.WeatherSettings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.theme.weather.pref.WeatherLocationPreference;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.LocationProviderNotFoundException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The provider instance keeps no state of its own; every field is static, and the system callbacks
 * hand off to static methods that other components can also call.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Weather load status. configureFormats starts a load on UNKOWN when no weather is stored,
     * loadWeather refuses to start while LOADDING, and drawWidget uses it to choose the
     * placeholder text. SUCESSED is never set in this class; with no current weather it makes
     * drawWidget draw an empty string.
     */
    public static enum LoadState  {
        UNKOWN,
        LOADDING, SUCESSED, FAILED, NOPROVIDER
    }



    /**
     * Reference sizes in dp, converted to pixels. widthRatio is scaledHeight/refWidth, and
     * widgetWidth is the screen width times that ratio, capped at scaledHeight; widgetHeight is
     * widgetWidth times scaledSmallHeight/scaledHeight. On a 1080 px wide screen neither 120% step
     * applies and widthRatio is about 786/1080, so widgetWidth is about 786 unless dpToPx(786) is
     * smaller, and widgetHeight is about 786 × 524/786 = 524. On a 1440 px screen only the height
     * is scaled, so the ratio becomes 524/943 and the widget is flatter.
     */
    private static final float refWidth = ScreenUtil.dpToPx(1080);
    private static final float refHeight = ScreenUtil.dpToPx(786);
    private static final float refSmallHeight = ScreenUtil.dpToPx(524);

    /**
     * 屏幕宽度大于1080时放大到120%
     */
    private static final float scaledHeight = ScreenUtil.getScreenWidth() > 1080 ? refHeight * 120 / 100 : refHeight;

    /**
     * 屏幕宽度大于1920时放大到120%
     */
    private static final float scaledSmallHeight = ScreenUtil.getScreenWidth() > 1920 ? refSmallHeight * 120 / 100 : refSmallHeight;

    /**
     * 模块高度缩小的比率
     */
    private static final float heightRatio = scaledSmallHeight / scaledHeight;

    /**
     * 模块宽度缩小的比率
     */
    private static final float widthRatio = scaledHeight / refWidth;

    /**
     * 模块宽度:width * 缩小的比率,不超过正常宽度
     */
    private static final int widgetWidth =  Math.min((int) (ScreenUtil.getScreenWidth() * widthRatio), (int) scaledHeight);

    /**
     * 模块高度:按widget宽度计算
     */
    private static final int widgetHeight = (int) (widgetWidth * heightRatio);

    /**
     * Transparent margin on every side of the bitmap. Every drawing offset adds it, so the
     * background is centred inside the padded area.
     */
    private static final int padding = ScreenUtil.dpToPx(10);

    /**
     * Created lazily by getWidgetBitmap, reused and cleared on each draw, and dropped by
     * releaseBitmaps. drawBattery and drawRotatedBitmap use widgetCanvas directly, so it must
     * exist before they run.
     */
    private static Bitmap widgetBitmap;
    private static Canvas widgetCanvas;

    /**
     * Location key seen by the last buildViews call. A change from it makes buildViews render with
     * isUpdate true, which starts a weather load. Because it starts as an empty string, a first
     * call with no saved location does not force a load.
     */
    private static String lastLocationKey = "";

    /**
     * 时间显示的是12小时,还是24小时
     */
    private static boolean showAmPm = false;

    private static String[] dayNames = {
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /**
     * Built once by renderWidget and then reused. pendingIntentReady stays true after the first
     * attempt, so a null from ClockLauncher leaves the clock area without a click action for the
     * rest of the process.
     */
    private static PendingIntent clockClickIntent;
    private static boolean pendingIntentReady = false;
    /**
     * The reference sizes converted back to dp. drawWidget and drawBattery divide design
     * coordinates by these in integer math to get positions on the background.
     */
    private static final int refHeightDp = ScreenUtil.pxToDp(refHeight);
    private static final int refSmallHeightDp = ScreenUtil.pxToDp(refSmallHeight);

    /**
     * Written by refreshBattery and setBatteryLevel, and open to any class because it is public;
     * drawBattery reads it on every draw.
     */
    public static int batteryLevel;

    /**
     * The saved temperature unit is compared with celsiusUnit to get the Celsius flag passed to
     * formatTemperature.
     */
    private static String celsiusUnit = "C";
    private static String fahrenheitUnit = "F";

    /**
     * Starts at UNKOWN, so the first configureFormats call starts a load when no weather is
     * stored.
     */
    private static LoadState loadState = LoadState.UNKOWN;

    /**
     * Returns the value it stores, so a caller can set and test the state in one expression.
     */
    public static LoadState setLoadState(WeatherWidgetProvider.LoadState state) {
        return loadState = state;
    }

    /**
     * 刷新并显示
     */
    public static void pushViews(Context context, RemoteViews views) {
        // Pushes views built by the caller as they are; the bitmap is not redrawn here.
        updateWidget(context, views);
    }

    /**
     * 只请求天气数据,不刷新显示.
     */
    public static void fetchWeather(Context context, String pref) {
        // Starts the requests directly. This skips loadWeather's LOADDING guard and its location
        // lookup, and loadState is left unchanged.
        requestWeather(context, pref);
    }

    /**
     * 获取AppWidget视图.
     */
    public static RemoteViews getViews(Context context) {
        // Goes through buildViews, so a changed saved location also starts a weather load.
        return buildViews(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Hands the update to WeatherService; this callback draws nothing itself.
        WeatherService.refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

    }

    @Override
    public void onEnabled(Context context) {
        WeatherService.start(context);//开启定时更新天气服务
        BatteryMonitor.start(context);//电池监听
    }

    @Override
    public void onDisabled(Context context) {
        // Frees the shared bitmap when the last instance is removed; the next render allocates a
        // new one.
        releaseBitmaps();
        BatteryMonitor.stop(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

    }

    /**
     * 根据电池信号刷新AppWidget
     */
    public static void refreshBattery(Context context, boolean isUpdate, int level) {
        batteryLevel = level;
        // Passes isUpdate straight to renderWidget and skips the location comparison in
        // buildViews, so the caller decides whether a weather load is forced.
        RemoteViews views = renderWidget(context, isUpdate);
        updateWidget(context, views);
    }

    /**
     * 刷新电池信号
     */
    public static void setBatteryLevel(Context context, int level) {
        batteryLevel = level;
        // Unlike refreshBattery, lets buildViews decide from the saved location whether to force a
        // weather load.
        RemoteViews views = buildViews(context);
        updateWidget(context, views);
    }

    public static void refreshWidget(Context context) {
        // Takes the same path as setBatteryLevel but leaves batteryLevel as it is.
        RemoteViews views = buildViews(context);
        updateWidget(context, views);
    }

    private static void releaseBitmaps() {
        // The isRecycled check stops a second call from recycling the bitmap twice. Both fields
        // end up null, so getWidgetBitmap builds fresh ones.
        if (widgetBitmap != null && !widgetBitmap.isRecycled()) {
            widgetBitmap.recycle();
            widgetBitmap = null;
        }
        if (widgetCanvas != null) {
            widgetCanvas= null;
        }
    }

    private static RemoteViews renderWidget(Context context, boolean isUpdate) {
        // configureFormats must run before getWidgetBitmap, because drawWidget reads showAmPm and
        // the formatter's hour, minute, date and weekday strings that configureFormats refreshes.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        configureFormats(context, isUpdate);
        views.setImageViewBitmap(R.id.widget, getWidgetBitmap(context));
        // The clock intent is built once per process; the weather intent is built again on every
        // render.
        if (!pendingIntentReady) {
            clockClickIntent = ClockLauncher.createPendingIntent(context);
            pendingIntentReady = true;
        }
        if (clockClickIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_clock, clockClickIntent);
        }
        views.setOnClickPendingIntent(R.id.widget_weather, createWeatherIntent(context));
        return views;
    }

    private static RemoteViews buildViews(Context context) {
        // Renders without forcing a load when both keys are empty or the saved key equals
        // lastLocationKey. Otherwise it stores the new key and forces a load. Example:
        // lastLocationKey is "" and a city has just been saved, so the key is now non-empty; the
        // else branch runs and weather reloads on that first render.
        String pref = WeatherLocationPreference.toLocationKey(WeatherSettings.getLocation(context.getContentResolver()));
        RemoteViews views;
        if ((TextUtils.isEmpty(pref) && TextUtils.isEmpty(lastLocationKey)) || lastLocationKey.equals(pref)) {
            views = renderWidget(context, false);
        } else {
            lastLocationKey = pref;
            views = renderWidget(context, true);
        }
        return views;
    }

    /**
     * 处理日历格式,时间格式,区分中英文,必要时加载天气
     */
    private static void configureFormats(Context context, boolean isUpdate) {

        // Follows the system 12/24-hour setting; showAmPm later decides whether drawWidget draws
        // the AM/PM text.
        if (DateFormat.is24HourFormat(context)) {
            ClockFormatter.getInstance().setTimeFormat("HH", "mm");
            showAmPm = false;
        } else {
            ClockFormatter.getInstance().setTimeFormat("hh", "mm");
            showAmPm = true;
        }

        // In the CN country the date gets 月/日 suffixes and the weekday is the full English name;
        // elsewhere it is the short name in the device locale. drawWidget uses that text as a
        // resource field name.
        if (Locale.getDefault().getCountry().equals("CN")) {
            ClockFormatter.getInstance().setDateFormat(
                    "MM月", "dd日",
                    "yyyy");
            ClockFormatter.getInstance().setWeekFormat(
                    "EEEE",
                    Locale.ENGLISH);
        } else {
            ClockFormatter.getInstance().setDateFormat(
                    "MM", "dd",
                    "yyyy");
            ClockFormatter.getInstance().setWeekFormat(
                    "EEE",
                    Locale.getDefault());
        }

        // Recomputes the formatter's strings for the current time after the formats are set;
        // drawWidget reads them right after.
        ClockFormatter.getInstance().update(context);

        // 以下两种情况才加载天气：尚无天气数据且未加载过，或需要更新
        if ((WeatherRepository.getInstance(context)
                .getCurrentWeather() == null && WeatherWidgetProvider.loadState == LoadState.UNKOWN) || isUpdate) {
            //加载天气
            loadWeather(context);
        }

    }


    /***
     * 获取Widget的bitmap
     */
    private static Bitmap getWidgetBitmap(Context context) {
        // Allocated once at widgetWidth × widgetHeight plus padding on each side. ARGB_8888 keeps
        // the margins transparent.
        if (widgetBitmap == null) {
            widgetBitmap = Bitmap.createBitmap(widgetWidth + padding * 2, widgetHeight + padding * 2,
                    Bitmap.Config.ARGB_8888);
        }
        if (widgetCanvas == null) {
            widgetCanvas = new Canvas(widgetBitmap);
        }
        // The same bitmap is redrawn every time, so clearing it first stops the previous frame's
        // hands and text from showing through.
        widgetBitmap.eraseColor(Color.TRANSPARENT);
        drawWidget(context);
        return widgetBitmap;
    }

    /**
     * 画图&时间字体及字体颜色
     */
    private static void drawWidget(Context context) {
        // Country code. "CN" swaps in a fresh Paint in several text sections right after a
        // typeface is set, so those texts use the default font there.
        String language = Locale.getDefault().getCountry();

        // One Paint is carried through all sections. Each text section sets its own alignment,
        // size and colour, but only some set a typeface, so a section can inherit the previous
        // section's font.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /*******************************************************/
        //背景与指针图片
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget_bg_1);
        Bitmap numberLines = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget1_font);
        Bitmap numberLines1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget1_font1);
        Bitmap hourImg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget1_hour);
        Bitmap minImg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget1_min);

        //根据宽高缩放比例
        float scleW = 1.0f;
        float scleH = 1.0f;
        Matrix matrix = new Matrix();
        matrix.postScale(scleW,scleH);

        // At scale 1.0 the matrix copy keeps the decoded size. Changing scleW or scleH would
        // resize the background and move every position derived from bgWidth and bgHeight.
        bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);

        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();

        // Centres the background in the widget area, then shifts it by padding. If the background
        // is larger than the widget, the margin goes negative and its edges fall outside the
        // bitmap.
        int widgetBgMarginLeft = (widgetWidth - bgWidth) / 2 + padding;
        int widgetBgMarginTop = (widgetHeight - bgHeight) / 2 + padding;

        //时针中心X
        int cX = (int) (bg.getWidth() * 69 / 100.0f) + widgetBgMarginLeft;
        //时针中心Y
        int cY = (int) (bg.getHeight() * 46 / 100.0f) + widgetBgMarginTop;
        //小时时针Left
        int hourMarginLeft = cX - hourImg.getWidth() / 2;
        //小时时针top
        int hourMarginTop = cY - hourImg.getHeight() + ScreenUtil.dpToPx(1);
        //分钟时针Left
        int minMarginLeft = cX - minImg.getWidth() / 2;
        //分钟时针top
        int minMarginTop = cY - minImg.getHeight() + ScreenUtil.dpToPx(1);

        // Draw order sets the layering: the background first, then the hands, then the numeral
        // overlays, texts and icons on top.
        widgetCanvas.drawBitmap(bg, widgetBgMarginLeft, widgetBgMarginTop, paint);

        /*******************************************************/
        //画时间:时,分
        String amPm = ClockFormatter.getInstance().getAmPm();//上/下午时间的显示
        String hour = ClockFormatter.getInstance().getHour();//时
        String minute = ClockFormatter.getInstance().getMinute();//分

        String displayDate = ClockFormatter.getInstance().getDate();//当前日期
        String dayOfWeek = ClockFormatter.getInstance().getWeekDay();//这一周当前天 eg:Sun.

        // Reused for every text measurement; each section overwrites it with getTextBounds before
        // reading its height.
        Rect rBounds = new Rect();//文字边界
        /*******************************************************/
        if (!TextUtils.isEmpty(hour) && !TextUtils.isEmpty(minute)) {
            // Angles are whole degrees clockwise from 12, because Canvas.rotate turns clockwise
            // for positive values; hour and minute must parse as integers. Example: hour "15" and
            // minute "30" give a minute angle of 30×6 = 180, and since 15 > 12 an hour angle of
            // 3×30 + 30×30/60 = 105. In 12-hour format, hour "12" gives 360 + minute/2, the same
            // direction as 0 + minute/2.
            int minuteAngle=Integer.parseInt(minute)*360/60;
            int hourAngle=0;
            if(Integer.parseInt(hour)>12)
                hourAngle=(Integer.parseInt(hour)-12)*360/12+Integer.parseInt(minute)*30/60;
            else
                hourAngle=Integer.parseInt(hour)*360/12+Integer.parseInt(minute)*30/60;
            // Each hand is centred horizontally on (cX, cY) with its bottom edge 1dp below that
            // point, so at angle 0 it points to 12. The canvas is then turned about (cX, cY),
            // which sits at 69% and 46% of the background.
            drawRotatedBitmap(widgetCanvas, hourImg, hourMarginLeft, hourMarginTop, cX,
                    cY, paint, hourAngle);
            drawRotatedBitmap(widgetCanvas, minImg, minMarginLeft, minMarginTop, cX,
                    cY, paint, minuteAngle);

        }

        float textLeft;
        float textTop;

        // The first numeral overlay is centred on the background. The second sits at 32% / 8% of
        // it plus 0.5dp, the same spot where drawBattery later draws the level image.
        widgetCanvas.drawBitmap(numberLines, (bgWidth - numberLines.getWidth()) / 2 +
                widgetBgMarginLeft, (bgHeight - numberLines.getHeight()) / 2 + widgetBgMarginTop, paint);
        widgetCanvas.drawBitmap(numberLines1, (int) (bgWidth * 32 / 100 )+ widgetBgMarginLeft
                +ScreenUtil.dpToPx(0.5f), (int) (bgHeight * 8 / 100) + widgetBgMarginTop +ScreenUtil.dpToPx(0.5f), paint);

        /*******************************************************/
        if (showAmPm && !TextUtils.isEmpty(amPm)) {
            paint.setTypeface(FontCache.getTypeface(context,
                    context.getResources().getString(
                            R.string.pm_font_type)));
            if(language.equals("CN")){
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.pm_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.pm_font_color));

            // drawText takes a baseline, so the measured text height is added to the y anchor.
            // This brings the top of the glyphs down near the design position.
            paint.getTextBounds(amPm, 0, amPm.length(), rBounds);

            // The products are integer math, truncated before the float conversion. The x value is
            // a centre, because of Align.CENTER. When refHeightDp comes back as 786, this is about
            // 596/786 ≈ 76% of the background width.
            textLeft = bgWidth * 596 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            // The y anchor is a design coordinate divided by refSmallHeightDp, about 524. Adding
            // the bound height turns it into a baseline, and the small dp offsets nudge the text.
            textTop = bgHeight * 292 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()-ScreenUtil.dpToPx(5);

            widgetCanvas.drawText(amPm, textLeft, textTop, paint);
        }
         /*日期*/
        if (!TextUtils.isEmpty(displayDate)) {
            // Unlike the other sections, the typeface here is set only outside CN; in CN a fresh
            // Paint gives the default font.
            if(language.equals("CN")){
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }else{
                paint.setTypeface(FontCache.getTypeface(
                        context,
                        context.getResources().getString(
                                R.string.date_font_type)));
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.date_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.date_font_color));
            paint.getTextBounds(displayDate, 0, displayDate.length(), rBounds);
            // Integer math again: for a background 600 px wide and a refHeightDp of 786,
            // 600×491/786 = 374 after truncation, then the margin and 1dp are added.
            textLeft = bgWidth * 491 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 194 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()-ScreenUtil.dpToPx(3);
            widgetCanvas.drawText(displayDate, textLeft, textTop, paint);
        }
        /*******************************************************/
		/*当前星期*/
        if (!TextUtils.isEmpty(dayOfWeek)) {
            // R.string fields are static, so getInt ignores the instance passed to it. The weekday
            // text itself is the field name looked up. When no field has that name,
            // NoSuchFieldException is printed and the unmapped text is drawn.
            R string = new R();
            try {
            	//反射获取资源ID
                int resId = R.string.class.getField(dayOfWeek).getInt(string);
                dayOfWeek = context.getResources().getString(resId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // This typeface stays in the Paint for the next two weekday labels, because their
            // sections set alignment, size and colour but no typeface.
            paint.setTypeface(FontCache.getTypeface(context,
                    context.getResources().getString(
                            R.string.week_font_type)));
            if(language.equals("CN")){
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.week_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.current_week_font_color));
            paint.getTextBounds(dayOfWeek, 0, dayOfWeek.length(), rBounds);
            textLeft = bgWidth * 178 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 312 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()+ScreenUtil.dpToPx(5);
            widgetCanvas.drawText(dayOfWeek, textLeft, textTop, paint);
        }
        /*******************************************************/
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_WEEK moves the date by whole days, giving tomorrow and, after the
        // second add, the day after. Both names are formatted as "EEE" in the device locale
        // whatever the CN setting.
        Date dt = new Date();
        calendar.setTime(dt);
        //明天.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        String tomorrow = DateUtil.format(
                calendar.getTimeInMillis(), "EEE",
                Locale.getDefault());
        /*******************************************************/
        if (!TextUtils.isEmpty(tomorrow)) {
            // Same field-name lookup as for today's name; a name with no matching field is drawn
            // as formatted.
            R string = new R();
            try {
                int resId = R.string.class.getField(tomorrow).getInt(string);
                tomorrow = context.getResources().getString(resId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.week_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.week_font_color));
            paint.getTextBounds(tomorrow, 0, tomorrow.length(), rBounds);
            // The three weekday labels share the design y 312 and are spread at x 178, 256 and
            // 341. The temperature and the status message also use x 256.
            textLeft = bgWidth * 256 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 312 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()+ScreenUtil.dpToPx(5);
            widgetCanvas.drawText(tomorrow, textLeft, textTop, paint);
        }
        /*******************************************************/
        //明天之后.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        String dayThree = DateUtil.format(
                calendar.getTimeInMillis(), "EEE",
                Locale.getDefault());
        if (!TextUtils.isEmpty(dayThree)) {
        	R string = new R();
            try {
                int resId = R.string.class.getField(dayThree).getInt(string);
                dayThree = context.getResources().getString(resId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.week_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.week_font_color));
            paint.getTextBounds(dayThree, 0, dayThree.length(), rBounds);
            textLeft = bgWidth * 341 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 312 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()+ScreenUtil.dpToPx(5);
            widgetCanvas.drawText(dayThree, textLeft, textTop, paint);
        }

        /*******************************************************/
        CurrentWeather currentWeather =
                WeatherRepository.getInstance(context).getCurrentWeather();
        // Without stored current weather, the load-state message is drawn where the temperature
        // would be.
        if(currentWeather !=null) {
            // The condition and weather id are mapped by WeatherIcons to a drawable resource id.
            int wt = WeatherIcons.getIcon(currentWeather.weather.currentCondition.getCondition(),
                    currentWeather.weather.currentCondition.getWeatherId());

            Bitmap weatherBg = BitmapFactory.decodeResource(context.getResources(), wt);

            int weatherBgWidth = weatherBg.getWidth();
            int weatherBgHeight = weatherBg.getHeight();

            //根据宽高缩放比例
            scleW = 0.4f;
            scleH = 0.4f;
            matrix = new Matrix();
            matrix.postScale(scleW,scleH);

            // Scales the icon to 40% on both axes. The forecast icons below use the same scale and
            // sit on the same row at 65% of the height, at 16%, 26% and 36% of the width.
            weatherBg = Bitmap.createBitmap(weatherBg, 0, 0, weatherBgWidth, weatherBgHeight, matrix, true);

            widgetCanvas.drawBitmap(weatherBg, (int) (bgWidth * 16 / 100) + widgetBgMarginLeft,(int) (bgHeight * 65 / 100) + widgetBgMarginTop , paint);

            // The unit string decides the Celsius flag for formatTemperature and is appended after
            // the degree sign, U+00B0.
            String unit = WeatherSettings.getTempUnit(context.getContentResolver());
            String temperature = WeatherSettings.formatTemperature(
                    (int) currentWeather.weather.temperature.getTemp(), unit.equals(celsiusUnit));
            String tempStr = temperature + (char) 0x00B0+unit;
            //画温度
            if (!TextUtils.isEmpty(tempStr)) {
                paint.setTypeface(FontCache.getTypeface(context,
                        context.getResources().getString(
                                R.string.temp_font_type)));
                if(language.equals("CN")){
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                }
                paint.setTextAlign(Align.CENTER);
                paint.setTextSize(context.getResources().getDimension(
                        R.dimen.temp_font_size));
                paint.setColor(context.getResources().getColor(
                        R.color.temp_font_color));
                paint.getTextBounds(tempStr, 0, tempStr.length(), rBounds);
                textLeft = bgWidth * 256 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
                textTop = bgHeight * 241 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()+ScreenUtil.dpToPx(5);
                widgetCanvas.drawText(tempStr, textLeft, textTop, paint);

            }
        }else {
            //无天气数据的时候画加载状态
            paint.setTypeface(FontCache.getTypeface(context,
                    context.getResources().getString(
                            R.string.loading_font_type)));
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.loading_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.loading_font_color));

            // FAILED and UNKOWN share the no-data text, LOADDING shows the loading text and
            // NOPROVIDER the no-location text. SUCESSED leaves the empty string, so nothing
            // visible is drawn.
            String noDateStr = "";
            if (loadState == LoadState.FAILED || loadState == LoadState.UNKOWN) {
                noDateStr = context.getResources().getString(R.string.weather_no_data_1);
            } else if (loadState == LoadState.LOADDING) {
                noDateStr = context.getResources().getString(R.string.text_loading);
            } else if (loadState == LoadState.NOPROVIDER) {
                noDateStr = context.getResources().getString(R.string.weather_no_location);
            }

            paint.getTextBounds(noDateStr, 0, noDateStr.length(), rBounds);
            textLeft = bgWidth * 256 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 241 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()+ScreenUtil.dpToPx(5);
            widgetCanvas.drawText(noDateStr, textLeft, textTop, paint);
        }

        // Uses forecast entries 1 and 2 for tomorrow and the day after and skips entry 0. The list
        // therefore needs at least three entries; requestWeather asks for three days.
        Matrix matrix1 = new Matrix();
        matrix1.postScale(0.4f,0.4f);
        WeatherForecast we = WeatherRepository.getInstance(context).getForecast();
        if (we != null) {
            List<DayForecast> list = we.getForecast();
            if (list.size() > 2) {
                DayForecast day = list.get(1);
                DayForecast day2 = list.get(2);
                if (day != null) {
                    int wt2 = WeatherIcons.getIcon(day.weather.currentCondition.getCondition(), day.weather.currentCondition.getWeatherId());
                    //明天天气图片
                    Bitmap weatherBg2 = BitmapFactory.decodeResource(context.getResources(), wt2);
                    weatherBg2 = Bitmap.createBitmap(weatherBg2, 0, 0, weatherBg2.getWidth(), weatherBg2.getHeight(), matrix1, true);
                    widgetCanvas.drawBitmap(weatherBg2, (int) (bgWidth * 26 / 100) + widgetBgMarginLeft, (int) (bgHeight * 65 / 100) + widgetBgMarginTop, paint);
                }

                if (day2 != null) {

                    int wt3 = WeatherIcons.getIcon(day2.weather.currentCondition.getCondition(), day2.weather.currentCondition.getWeatherId());
                    //后天天气图片
                    Bitmap weatherBg3 = BitmapFactory.decodeResource(context.getResources(), wt3);
                    weatherBg3 = Bitmap.createBitmap(weatherBg3, 0, 0, weatherBg3.getWidth(), weatherBg3.getHeight(), matrix1, true);

                    widgetCanvas.drawBitmap(weatherBg3, (int) (bgWidth * 36 / 100) + widgetBgMarginLeft, (int) (bgHeight * 65 / 100) + widgetBgMarginTop, paint);

                }
            }
        }

		/*添加电池*/
        drawBattery(context);
    }
    /**检测电量
     */
    public static void drawBattery(Context context){
        // Decodes the background again only to get the bgWidth, bgHeight and margins that
        // drawWidget used, so the battery lines up with that layout. It draws on widgetCanvas, so
        // getWidgetBitmap must have created it first.
        String language = Locale.getDefault().getCountry();
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.widget_bg_1);
        float scleW = 1.0f;
        float scleH = 1.0f;
        Matrix matrix = new Matrix();
        matrix.postScale(scleW,scleH);

        bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);//背景图片,用于计算位置

        // All ten level images are decoded and copied on every call, though at most one of them is
        // drawn.
        Bitmap batteryPower10 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_10);
        Bitmap batteryPower20 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_20);
        Bitmap batteryPower30 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_30);
        Bitmap batteryPower40 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_40);
        Bitmap batteryPower50 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_50);
        Bitmap batteryPower60 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_60);
        Bitmap batteryPower70 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_70);
        Bitmap batteryPower80 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_80);
        Bitmap batteryPower90 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_90);
        Bitmap batteryPower100 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.battery1_100);//电量图片

        batteryPower10 = Bitmap.createBitmap(batteryPower10, 0, 0, batteryPower10.getWidth(), batteryPower10.getHeight(), matrix, true);
        batteryPower20 = Bitmap.createBitmap(batteryPower20, 0, 0, batteryPower20.getWidth(), batteryPower20.getHeight(), matrix, true);
        batteryPower30 = Bitmap.createBitmap(batteryPower30, 0, 0, batteryPower30.getWidth(), batteryPower30.getHeight(), matrix, true);
        batteryPower40 = Bitmap.createBitmap(batteryPower40, 0, 0, batteryPower40.getWidth(), batteryPower40.getHeight(), matrix, true);
        batteryPower50 = Bitmap.createBitmap(batteryPower50, 0, 0, batteryPower50.getWidth(), batteryPower50.getHeight(), matrix, true);
        batteryPower60 = Bitmap.createBitmap(batteryPower60, 0, 0, batteryPower60.getWidth(), batteryPower60.getHeight(), matrix, true);
        batteryPower70 = Bitmap.createBitmap(batteryPower70, 0, 0, batteryPower70.getWidth(), batteryPower70.getHeight(), matrix, true);
        batteryPower80 = Bitmap.createBitmap(batteryPower80, 0, 0, batteryPower80.getWidth(), batteryPower80.getHeight(), matrix, true);
        batteryPower90 = Bitmap.createBitmap(batteryPower90, 0, 0, batteryPower90.getWidth(), batteryPower90.getHeight(), matrix, true);
        batteryPower100 = Bitmap.createBitmap(batteryPower100, 0, 0, batteryPower100.getWidth(), batteryPower100.getHeight(), matrix, true);

        int bgWidth = bg.getWidth();
        int bgHeight = bg.getHeight();

        int widgetBgMarginLeft = (widgetWidth - bgWidth) / 2 + padding;
        int widgetBgMarginTop = (widgetHeight - bgHeight) / 2 + padding;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float textLeft;
        float textTop;
        Rect rBounds = new Rect();//文字边界
        //画电池
        if (batteryLevel > 0) {
            // The percentage text appears only for positive levels; at 0 it is skipped, but the 10
            // image below is still drawn.
            String power = batteryLevel + "%";

            paint.setTypeface(FontCache.getTypeface(context,
                    context.getResources().getString(
                            R.string.battery_font_type)));
            if(language.equals("CN")){
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(context.getResources().getDimension(
                    R.dimen.battery_font_size));
            paint.setColor(context.getResources().getColor(
                    R.color.battery_font_color));

            /*绘制电池数值*/
            paint.getTextBounds(power, 0, power.length(), rBounds);
            // Centres the text at design x 320 and y 109 against the dp reference sizes, close to
            // the battery image at 32% / 8% of the background.
            textLeft = bgWidth * 320 / refHeightDp + widgetBgMarginLeft+ScreenUtil.dpToPx(1);
            textTop = bgHeight * 109 / refSmallHeightDp + widgetBgMarginTop + rBounds.height()-ScreenUtil.dpToPx(4);
            widgetCanvas.drawText(power, textLeft, textTop, paint);
        }
        // Levels map to images in steps of ten, each range excluding its lower bound. For example,
        // 45 falls in (40, 50] and draws the 50 image, 0 and negative values draw the 10 image,
        // and above 100 nothing is drawn. Every image goes to the same spot, over the second
        // numeral overlay.
        if (batteryLevel <= 10) {/*电量10的图片*/
            widgetCanvas.drawBitmap(batteryPower10, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 10 && batteryLevel <= 20) {/*电量20的图片*/
            widgetCanvas.drawBitmap(batteryPower20, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 20 && batteryLevel <= 30) {/*电量30的图片*/
            widgetCanvas.drawBitmap(batteryPower30, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 30 && batteryLevel <= 40) {/*电量40的图片*/
            widgetCanvas.drawBitmap(batteryPower40, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 40 && batteryLevel <= 50) {/*电量50的图片*/
            widgetCanvas.drawBitmap(batteryPower50, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 50 && batteryLevel <= 60) {/*电量60的图片*/
            widgetCanvas.drawBitmap(batteryPower60, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 60 && batteryLevel <= 70) {/*电量70的图片*/
            widgetCanvas.drawBitmap(batteryPower70, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 70 && batteryLevel <= 80) {/*电量80的图片*/
            widgetCanvas.drawBitmap(batteryPower80, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 80 && batteryLevel <= 90) {/*电量90的图片*/
            widgetCanvas.drawBitmap(batteryPower90, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
        if (batteryLevel > 90 && batteryLevel <= 100) {/*电量100的图片*/
            widgetCanvas.drawBitmap(batteryPower100, (int) (bgWidth * 32 / 100) + widgetBgMarginLeft+ScreenUtil.dpToPx(0.5f),
                    (int) (bgHeight * 8 / 100) + widgetBgMarginTop+ScreenUtil.dpToPx(0.5f), paint);
        }
    }

    /**
     * 加载天气.如果没有定位过市区,会先去请求市区.
     */
    public static void loadWeather(Context context) {
        // The LOADDING guard stops overlapping calls from starting a second request. The state is
        // set before buildViews, so if that call reaches configureFormats and asks for a load, the
        // nested call stops here.
        if (loadState != LoadState.LOADDING) {
            setLoadState(LoadState.LOADDING);

            /***先添加上天气进度***/
            buildViews(context);

            // An empty saved key means no city is chosen, so a city is first looked up from the
            // device location and the result goes to a CitySearchListener.
            String curLocKey = WeatherLocationPreference.toLocationKey(WeatherSettings.getLocation(context.getContentResolver()));
            if (TextUtils.isEmpty(curLocKey)) {
                //没有保存城市时,先按定位请求城市
                String provider = WeatherSettings.getLocationProvider(context);
                // With no location provider the load ends as NOPROVIDER. buildViews redraws with
                // the no-location text, and refreshWidget builds again and pushes it.
                if(provider == null){
                    setLoadState(LoadState.NOPROVIDER);
                    buildViews(context);
                    refreshWidget(context);
                }else{
                    WeatherClient client = WeatherRepository.getInstance(context).getClient();
                    if(client != null){
                        // Both caught exceptions and a missing client end as FAILED. The widget is
                        // redrawn and pushed at once, so the no-data text replaces the loading
                        // text.
                        try {
                            //发起请求
                            client.searchCityByLocation(WeatherClient.createDefaultCriteria(), new CitySearchListener(context));
                        } catch (LocationProviderNotFoundException e) {
                            setLoadState(LoadState.FAILED);
                            RemoteViews views = buildViews(context);
                            updateWidget(context, views);
                        } catch (SecurityException e) {
                            setLoadState(LoadState.FAILED);
                            RemoteViews views = buildViews(context);
                            updateWidget(context, views);
                        }
                    }else {
                        setLoadState(LoadState.FAILED);
                        RemoteViews views = buildViews(context);
                        updateWidget(context, views);
                    }
                }
            } else {
                //已保存城市,直接请求天气
                requestWeather(context, curLocKey);
            }
        }
    }

    /**
     * 请求天气
     * 进行实际请求的地方
     */
    private static void requestWeather(Context context, String cityCode) {
        WeatherClient client = WeatherRepository.getInstance(context).getClient();
        // With no client the state becomes FAILED and the widget is pushed at once; no request is
        // made.
        if (client == null) {
            setLoadState(LoadState.FAILED);
            updateWidget(context, buildViews(context));
            return;
        }
        // Sets fields on the config held by WeatherRepository, then hands it back to the client:
        // three results, three forecast days (drawWidget needs entries 1 and 2) and unit system I.
        WeatherConfig config = WeatherRepository.getInstance(context).getConfig();
        //设置天气请求参数
        config.ApiKey = "YOUR_API_KEY";
        config.maxResult = 3;
        config.numDays = 3;
        config.unitSystem = WeatherConfig.UNIT_SYSTEM.I;

        client.updateWeatherConfig(config);

        // One request object serves both calls. The listeners receive the results, and drawWidget
        // reads weather from WeatherRepository.
        WeatherRequest req = new WeatherRequest(cityCode);
        client.getCurrentCondition(req, new CurrentWeatherListener(context));
        client.getForecastWeather(req, new ForecastListener(context));
    }

    /**
     * 推送更新apwidget
     */
    private static void updateWidget(Context context, RemoteViews rv) {
        // Targets the provider's ComponentName, so every placed instance of this widget gets the
        // same views.
        ComponentName componentName = new ComponentName(context, WeatherWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, rv);
    }

    private static PendingIntent createWeatherIntent(Context context) {
        // Request code 0 and no flags; tapping the weather area opens WeatherActivity.
        Intent mIntent = new Intent(context, WeatherActivity.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(context,
                0,
                mIntent,
                0);
        return mPendingIntent;
    }

    /**
     * Turns the canvas about (x, y), draws src at (left, top) in the turned frame, then turns it
     * back. save and restore are called on widgetCanvas, which is dst in every call in this class;
     * an angle of 0 skips both turns.
     */
    static void drawRotatedBitmap(Canvas dst, Bitmap src, float left, float top, float x, float y,
                                  Paint paint, float angle) {
        widgetCanvas.save();
        if (angle != 0) {
            dst.rotate(angle, x, y);
        }
        dst.drawBitmap(src, left, top, paint);
        if (angle != 0) {
            dst.rotate(-angle, x, y);
        }
        widgetCanvas.restore();
    }
}
