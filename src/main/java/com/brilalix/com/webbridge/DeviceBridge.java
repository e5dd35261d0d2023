/*
 * Static handlers for device features requested by the web page: vibration, notification status
 * with push tokens, network status, opening the system calendar editor, and showing the timeout
 * overlay. Each reads the JSON payload and, except vibrate, replies through JsBridge under a fixed
 * page function name, or through sendResult for the overlay. Most handlers catch every exception
 * and only log it. The calendar handler instead replies in finally, so the page always hears back.
 */
package com.brilalix.com.webbridge;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.CalendarEventBean;
import com.brilalix.com.constants.JsonKeys;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.NetworkUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.hybrid.JsBridge;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceBridge extends BridgeBase {


    public static void vibrate(Context context, String params) {

        try {
            JSON.parseObject(URLDecoder.decode(params, "UTF-8")).getString("token");
            // Fields are read from the raw payload. A missing or non-numeric value makes the
            // parses below throw, so nothing vibrates and the error is logged.
            String vibrateTimeStr = JSON.parseObject((params)).getString("vibrateTime");
            String interval = JSON.parseObject((params)).getString("intervalTime");
            String repeatTimeStr = JSON.parseObject((params)).getString("repeat");

            long intervalTime = Long.parseLong(interval);
            long vibrateTime = Long.parseLong(vibrateTimeStr);
            int repeatTime = Integer.parseInt(repeatTimeStr);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // One repeat or fewer, including zero or a negative count, gives a single vibration of
            // vibrateTime milliseconds.
            if (repeatTime <= 1) {
                vibrator.vibrate(vibrateTime);
                return;
            }

            if (repeatTime > 1) {
                // 循环振动，到达重复次数后由定时器取消
                long times = intervalTime + vibrateTime;
                // The pattern starts with a pause of intervalTime and then vibrates for
                // vibrateTime; repeat index 0 loops it until cancelled.
                long[] pattern = new long[]{intervalTime, vibrateTime};
                vibrator.vibrate(pattern, 0);
                Timer timer = new Timer();

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        vibrator.cancel();
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                };

                // The first run comes after repeatTime full cycles and cancels both the vibrator
                // and the timer, so the period argument never leads to a second run. Example:
                // interval 500, vibrate 1000 and repeat 3 give a 1500 ms cycle and a stop at 4500
                // ms; the product is computed as a long because times is long.
                timer.schedule(timerTask, repeatTime * times, times);
            }
        } catch (Exception e) {
            Logger.error(JsonKeys.APPS_MODULE, Log.getStackTraceString(e));

        }
    }

    public static void getNotificationStatus(Context context, WebView webView, String params) {
        String token = "";
        try {
            token = JSON.parseObject(params).getString("token");
            String isAllowed = "";
            // 1 means allowed, 0 means not allowed, and any other value is reported as "Unknown".
            int notification_status = AppUtils.getInstance().isNotificationEnabled(context);
            if (notification_status == 1) {
                isAllowed = "Allow";
            } else if (notification_status == 0) {
                isAllowed = "Not Allow";
            } else {
                isAllowed = "Unknown";
            }

            // Sent only when nothing above throws; on a parse failure the page gets no reply.
            Map callbackData = new HashMap();
            callbackData.put("state", "00");
            callbackData.put("errorMessage", "");
            callbackData.put("token", token);
            callbackData.put("appIndex", "001");
            callbackData.put("appId", "com.brilalix.com");
            callbackData.put("platform", "aos");

            callbackData.put("deviceToken", AppUtils.getInstance().getDeviceToken(context));
            callbackData.put("oldDeviceToken", AppUtils.getInstance().getOldDeviceToken(context));
            callbackData.put("fcmToken", AppUtils.getInstance().getFcmToken(context));
            callbackData.put("oldFcmToken", AppUtils.getInstance().getPreviousDeviceToken(context));

            callbackData.put("pushNotificationStatus", isAllowed);

            JsBridge.getInstance().callWithMapParams(webView, "returnNotificationStatusResult", callbackData, defaultCallback);

        } catch (Exception e) {
            Logger.error(JsonKeys.APPS_MODULE, Log.getStackTraceString(e));

        }
    }

    public static void getNetworkInfo(Context context, WebView webView, String params) {
        String token = "";
        try {
            token = JSON.parseObject(params).getString("token");

            // Same reply flow as the notification status: the map is built and sent only if the
            // token parse succeeds.
            Map callbackData = new HashMap();
            callbackData.put("state", "00");
            callbackData.put("errorMessage", "");
            callbackData.put("token", token);
            callbackData.put("networkStatus", NetworkUtils.getNetworkStatus(context));

            JsBridge.getInstance().callWithMapParams(webView, "returnNetworkInfo", callbackData, defaultCallback);

        } catch (Exception e) {
            Logger.error(JsonKeys.APPS_MODULE, Log.getStackTraceString(e));

        }
    }

    public static void updateCalendarEvent(Context context, WebView webView, String params) {
        Gson gson = new Gson();

        String token = "";
        // Stays "99" unless an activity can handle the edit intent; a parse failure or a
        // non-numeric begin or end time also leaves it at "99".
        String state = "99";
        try {
            CalendarEventBean calendarEventBean = gson.fromJson(params, CalendarEventBean.class);
            Intent calendarIntent = new Intent(Intent.ACTION_EDIT)
                    .setType("vnd.android.cursor.item/event")
                    .putExtra(CalendarContract.Events.TITLE, calendarEventBean.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, calendarEventBean.getDescription())
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.valueOf(calendarEventBean.getBeginTime()))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.valueOf(calendarEventBean.getEndTime()))
                    .putExtra(CalendarContract.Events.ALL_DAY, "1".equals(calendarEventBean.getIsAllDay()))
                    .putExtra(CalendarContract.Events.HAS_ALARM, "1".equals(calendarEventBean.getHasAlarm()));

            // Read after the intent is built, so a bad time value leaves the token empty in the
            // reply even when the payload held one.
            token = calendarEventBean.getToken();
            if (calendarIntent.resolveActivity(context.getPackageManager()) != null) {
                state = "00";
                context.startActivity(calendarIntent);
            }
        } catch (Exception e) {
        } finally {
            // Always sent, on success or failure, and eventId is always empty.
            Map callbackData = new HashMap();
            callbackData.put("state", state);
            callbackData.put("token", token);
            callbackData.put("eventId", "");

            JsBridge.getInstance().callWithMapParams(webView, "returnUpdateCalendarEventResult", callbackData, defaultCallback);
        }
    }

    public static void showTimeoutOverlay(Context context, WebView webView, String payload) {
        // Posts the overlay event before replying; the reply's state depends only on whether the
        // payload parses.
        EventBus.getInstance().post(new EventMessage("key_show_mbk_timeout_overlay", ""));
        sendResult(webView, "showMBKTimeoutOverlay", payload, "", "");
    }
}
