/*
 * Converts between the app's int epoch-second timestamps and wall-clock time, local calendar days
 * and display text. All the now variants return the same whole-second reading of the system clock.
 * The day helpers build on toDay, so "today" and "yesterday" follow the device's time zone rather
 * than UTC midnight. formatTime(int, Context) uses the raw second difference and the day count to
 * pick a relative phrase, and falls back to a month-day text or formatDate for older times.
 */
package com.utils;

import android.content.Context;

import com.suku.book.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time in epoch seconds (int) as the app stores it, day counts in local calendar days, and the
 * texts shown for times.
 */
public class TimeUtils {
    private static final int SECONDS_PER_DAY = 86400;

    // ===================================
    // Now

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long nowMillis() {
        return currentTimeMillis();
    }

    public static int now() {
        // Dividing by 1000 truncates to whole seconds, so every caller within the same second gets
        // the same value.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int currentSeconds() {
        return now();
    }

    public static int currentTimeSeconds() {
        return now();
    }

    public static int nowSeconds() {
        return now();
    }

    public static int getCurrentTimestamp() {
        return now();
    }

    public static int getTimestamp() {
        return now();
    }

    public static int getTimeStamp() {
        return now();
    }

    // ===================================
    // Days

    /**
     * The local calendar day of a timestamp, counted from the epoch.
     */
    public static int toDay(int timestamp) {
        // The long literal makes the multiply happen in long, so it cannot overflow int. The zone
        // offset for that instant, daylight saving included, moves the time to local before it is
        // split into days; e.g. 176400 s at an offset of +8 h gives 205200 local seconds, which is
        // day 2.
        long millis = timestamp * 1000L;
        long local = millis + TimeZone.getDefault().getOffset(millis);
        return (int) (local / 1000L / SECONDS_PER_DAY);
    }

    /**
     * Local calendar days from the timestamp to today: 0 for today, 1 for yesterday.
     */
    public static int daysSince(int timestamp) {
        // Both days use the same zone, so 23:59 yesterday and 00:01 today are one day apart
        // although only two minutes passed.
        return toDay(now()) - toDay(timestamp);
    }

    public static int getDaysSince(int timestamp) {
        return daysSince(timestamp);
    }

    public static int elapsedDays(int timestamp) {
        return daysSince(timestamp);
    }

    public static int getDayInterval(int timestamp) {
        return daysSince(timestamp);
    }

    /**
     * 0 when the timestamp falls on today, otherwise the number of days between them (negative
     * for a day to come): data stamped on another day is out of date.
     */
    public static int checkTimestamp(int timestamp) {
        return daysSince(timestamp);
    }

    // ===================================
    // Texts

    /**
     * Full local date and time, e.g. "2024-05-01 13:45:10".
     */
    public static String formatTime(int timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(timestamp * 1000L));
    }

    public static String formatDate(int timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(timestamp * 1000L));
    }

    /**
     * How long ago the time was: just now, minutes, hours, yesterday, days, then the date.
     */
    public static String formatTime(int timestamp, Context context) {
        if (timestamp <= 0) {
            return "";
        }
        // A timestamp in the future gives a negative diff, which is below 60 and reads as just
        // now.
        int diff = now() - timestamp;
        if (diff < 60) {
            return context.getString(R.string.time_just_now);
        }
        if (diff < 3600) {
            // Integer division floors, so a diff of 150 shows 2 minutes.
            return context.getString(R.string.time_minutes_ago, diff / 60);
        }
        int days = daysSince(timestamp);
        // Reached only for times at least an hour ago; if they still fall on today's calendar day,
        // whole hours are shown, e.g. a diff of 7200 gives 2.
        if (days <= 0) {
            return context.getString(R.string.time_hours_ago, diff / 3600);
        }
        if (days == 1) {
            return context.getString(R.string.time_yesterday);
        }
        if (days < 30) {
            return context.getString(R.string.time_days_ago, days);
        }
        // The current year is read before the calendar is moved to the timestamp, so the two years
        // can be compared.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(timestamp * 1000L);
        if (calendar.get(Calendar.YEAR) == year) {
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(calendar.getTime());
        }
        return formatDate(timestamp);
    }
}
