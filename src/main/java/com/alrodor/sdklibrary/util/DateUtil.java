/*
 * Time helpers: a compact millisecond timestamp and the default time zone id sent with tracking
 * events.
 */
package com.alrodor.sdklibrary.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    //获取时间戳
    public static String formatTimestamp() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");    //时间格式化
        return simpleDateFormat.format(new Date());
    }

    public static String getTimezoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

}
