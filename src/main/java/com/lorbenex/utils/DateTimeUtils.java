/*
 * Parses date strings and turns an elapsed number of seconds into short English text such as "5
 * minutes ago".
 */
package com.lorbenex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * Parses in the default time zone; null for a null or unparsable date.
     */
    public static Date getDateFromString(String date, String pattern) {
        if (date == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is built on each call, so threads never share one; it is
            // lenient by default, so an out-of-range day rolls over instead of failing.
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Under a minute (a negative delta included) reads "Just now".
     */
    public static String getStringTimeAgo(long deltaSeconds) {
        if (deltaSeconds < 60) {
            return "Just now";
        }
        // Each unit truncates the previous one: 7200 seconds gives 120 minutes and then 2 hours,
        // so "2 hours ago".
        long minutes = deltaSeconds / 60;
        if (minutes < 60) {
            return formatAgo(minutes, "minute");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return formatAgo(hours, "hour");
        }
        long days = hours / 24;
        if (days < 30) {
            return formatAgo(days, "day");
        }
        if (days < 365) {
            // Months are 30-day blocks: 45 days gives 1 month, and 364 days gives 12 months before
            // years take over.
            return formatAgo(days / 30, "month");
        }
        return formatAgo(days / 365, "year");
    }

    private static String formatAgo(long value, String unit) {
        // Plural only above one, e.g. "1 day ago" against "3 days ago".
        return value + " " + unit + (value > 1 ? "s" : "") + " ago";
    }
}
