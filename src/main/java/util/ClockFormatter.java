/*
 * One shared instance stores the patterns and the last formatted time. A widget sets its patterns,
 * calls update, then reads the getters. Since the instance is shared, patterns set by one widget
 * stay in force for the next until it sets its own. Getters return values from the last update,
 * and null before the first one.
 */
package util;

import android.content.Context;

import java.util.Locale;

/**
 * Holds the time, date and weekday patterns that the widgets set before each render, and the
 * current time formatted with them by {@link #update(Context)}.
 */
public class ClockFormatter {

    private static ClockFormatter instance;

    /**
     * The defaults, used until a setter replaces them: 24-hour hours, minutes, two-digit month and
     * day, and the short weekday name.
     */
    private String hourPattern = "HH";
    private String minutePattern = "mm";
    private String monthPattern = "MM";
    private String dayPattern = "dd";
    private String weekPattern = "EEE";
    /**
     * This locale is captured when the instance is created, so the weekday keeps that locale until
     * setWeekFormat replaces it.
     */
    private Locale weekLocale = Locale.getDefault();

    private String amPm;
    private String hour;
    private String minute;
    private String month;
    private String day;
    private String weekDay;
    private String dayId;

    /**
     * The instance is created lazily, and synchronized so two threads cannot create two instances.
     */
    public static synchronized ClockFormatter getInstance() {
        if (instance == null) {
            instance = new ClockFormatter();
        }
        return instance;
    }

    public void setTimeFormat(String hourPattern, String minutePattern) {
        this.hourPattern = hourPattern;
        this.minutePattern = minutePattern;
    }

    /** The year is not shown by either widget. */
    public void setDateFormat(String monthPattern, String dayPattern, String yearPattern) {
        this.monthPattern = monthPattern;
        this.dayPattern = dayPattern;
    }

    public void setWeekFormat(String weekPattern, Locale locale) {
        this.weekPattern = weekPattern;
        this.weekLocale = locale;
    }

    public void update(Context context) {
        // One timestamp for every field keeps hour and minute from straddling a minute change
        // during the update.
        long now = System.currentTimeMillis();
        // Unlike the weekday, the other fields use the default locale as it is at each update.
        Locale locale = Locale.getDefault();
        // am/pm is formatted whatever the hour pattern is, for example "PM" in an English locale.
        amPm = DateUtil.format(now, "a", locale);
        hour = DateUtil.format(now, hourPattern, locale);
        minute = DateUtil.format(now, minutePattern, locale);
        month = DateUtil.format(now, monthPattern, locale);
        day = DateUtil.format(now, dayPattern, locale);
        weekDay = DateUtil.format(now, weekPattern, weekLocale);
        // English short names match the Sun..Sat string resources.
        dayId = DateUtil.format(now, "EEE", Locale.ENGLISH);
    }

    public String getAmPm() {
        return amPm;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getDate() {
        // Month "07" and day "04" give "07/04". Before the first update the result is "null/null".
        return month + "/" + day;
    }

    public String getWeekDay() {
        return weekDay;
    }

    public String getDayId() {
        return dayId;
    }
}
