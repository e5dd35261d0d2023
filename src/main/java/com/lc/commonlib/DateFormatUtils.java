/*
 * Formats epoch-millisecond times and second counts as display strings in the default time zone
 * and locale, and picks a time-of-day greeting in the user's language. Each date method builds its
 * own SimpleDateFormat per call, while getTimerHHMMSS reuses one lazily created DecimalFormat
 * under the class lock. The greeting methods read App.mUser.language, so a user must be set first.
 */
package com.lc.commonlib;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtils {

    /**
     * @return the day in a month
     * */
    public static int getDay(long time) {
        // Formats the two-digit day of month and parses it back, so 5 March gives 5. An empty
        // result would fall back to today's day.
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        String tmp = sdf.format(new Date(time));
        boolean isEmpty = TextUtils.isEmpty(tmp);
        if (isEmpty) {
            tmp = sdf.format(new Date(System.currentTimeMillis()));
        }
        return Integer.parseInt(tmp);
    }

    public static String getFormatTime(long time) {
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(time));
    }

    /**
     * The branches compare local calendar day numbers. The same number gives HH:mm, one less adds a
     * "昨天 " prefix, and two or more less gives the full date.
     */
    public static String getFormatDate(long time) {
        long currentTime = System.currentTimeMillis();
        int day = getLocalDayNumber(time);
        int currentDay = getLocalDayNumber(currentTime);
        String date = new String();
        if (day == currentDay) {
            date = getFormatTime(time);
        } else if (currentDay - day == 1) {
            date = "昨天 " + getFormatTime(time);
        } else if (currentDay - day >= 2) {
            date = getFormLongYearTime(time);
        }

        return date;
    }

    /** Days since 1970-01-01 in the default time zone, so consecutive dates differ by one. */
    private static int getLocalDayNumber(long time) {
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / 86400000L);
    }

    public static String getFormLongYearTime(long time) {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(time));
    }

    public static String getFormatMsgTime(long time) {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return sdf.format(new Date(time));
    }

    public static String getTimer(long time) {
        SimpleDateFormat sdf=new SimpleDateFormat("mm:ss");
        // Formats the value as a date, so 65,000 ms gives "01:05" in zones offset by whole hours,
        // and whole hours are dropped.
        return sdf.format(new Date(time));
    }

    static DecimalFormat decimalFormat;
    /**
     * synchronized guards the shared decimalFormat, which is created on first use.
     */
    public static synchronized String getTimerHHMMSS(long seconds){
        if (decimalFormat == null){
            decimalFormat = new DecimalFormat("00");
        }
        long hours,minutes,second;
        // 3725 seconds give hours 1, minutes 125/60 = 2 and seconds 5, so "01:02:05". Hours above
        // 99 print all their digits.
        hours = seconds / 3600;
        minutes = (seconds % 3600) / 60;
        second = seconds % 60;
        return decimalFormat.format(hours)+":"+decimalFormat.format(minutes)+":"+decimalFormat.format(second);
    }

    public static String getFormat(){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH_mm");
        // The fields of the current local time are joined only by underscores.
        return sdf.format(new Date());
    }

    public static long getTimeFromStr(String str) {
        long time = System.currentTimeMillis();
        // The string must begin with text matching yyyy-MM-dd HH:mm:ss, and it is read in the
        // default time zone.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = sdf.parse(str);
            time = d.getTime();
        } catch (ParseException e) {
            // unparsable input falls back to the current time
        }
        return time;
    }

    public static String getGreetingByLogin() {
        String dateString = null;
        String greeting = "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        dateString = sdf.format(date);
        // Each hour from 0 to 23 falls into exactly one of the three ranges below.
        int time = Integer.valueOf(dateString);
        // Each range first sets a Chinese default, which stays for any language other than cn or
        // en. The result is a template whose %s takes the user name.
        if (time >= 6 && time < 12) {
            greeting = "%s，早安!";
            if (AppUtil.isEqual(App.mUser.language, "cn"))
                greeting = "%s，早安!";
            else if (AppUtil.isEqual(App.mUser.language, "en"))
                greeting = "Good morning, %s!";

        }
        if (time >= 12 && time < 18) {
            greeting = "%s，午安!";
            if (AppUtil.isEqual(App.mUser.language, "cn"))
                greeting = "%s，午安!";
            else if (AppUtil.isEqual(App.mUser.language, "en"))
                greeting = "Good afternoon, %s!";
        }
        if ((time >= 18 && time <= 23) || (time >= 0 && time < 6)) {
            greeting = "%s，晚安!";
            // For cn, the evening text is replaced with a different phrase from the default.
            if (AppUtil.isEqual(App.mUser.language, "cn"))
                greeting = "%s，晚上好!";
            else if (AppUtil.isEqual(App.mUser.language, "en"))
                greeting = "Good evening, %s!";
        }

        return greeting;
    }

    public static String getGreetingByLogout() {
        String dateString = null;
        String greeting = "";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        dateString = sdf.format(date);
        int time = Integer.valueOf(dateString);
        // Uses the same hour ranges and language rules as getGreetingByLogin, but with no name
        // placeholder.
        if (time >= 6 && time < 12) {
            greeting = "早安!";
            if (AppUtil.isEqual(App.mUser.language,"cn"))
                greeting = "早安!";
            else if (AppUtil.isEqual(App.mUser.language,"en"))
                greeting = "Good morning!";
        }
        if (time >= 12 && time < 18) {
            greeting = "午安!";
            if (AppUtil.isEqual(App.mUser.language,"cn"))
                greeting = "午安!";
            else if (AppUtil.isEqual(App.mUser.language,"en"))
                greeting = "Good afternoon!";
        }
        if ((time >= 18 && time <= 23) || (time >= 0 && time < 6)) {
            greeting = "晚安!";
            if (AppUtil.isEqual(App.mUser.language,"cn"))
                greeting = "晚上好!";
            else if (AppUtil.isEqual(App.mUser.language,"en"))
                greeting = "Good evening!";
        }
        return greeting;
    }
}
