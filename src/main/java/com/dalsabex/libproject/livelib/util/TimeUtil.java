/*
 * Static helpers for millisecond arithmetic, formatting and truncating the current time, and
 * reading the default time zone.
 */
package com.dalsabex.libproject.livelib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
    public static long subtract(long time1, long time2) {
        return time1 - time2;
    }

    public static String formatNow() {
        // Gives 17 digits, from year down to milliseconds, in the default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(new Date());
    }

    /**
     * Formatting to whole seconds and parsing back in the same zone drops the milliseconds: a time
     * ending in 789 ms comes back 789 less.
     */
    public static long currentTimeTruncated() {
        long truncatedToTheNearestSecond = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = null;
        try {
            date = sdf.parse(sdf.format(new Date()));
        } catch (ParseException ex) {
        }
        truncatedToTheNearestSecond = date.getTime();
        return truncatedToTheNearestSecond;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}
