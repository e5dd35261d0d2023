/*
 * Reads and writes the device calendar through the calendar content provider: it finds or creates
 * a local calendar under the app's name, then inserts, updates, deletes and looks up events built
 * from CalendarEventBean fields. The calendarId field is the state shared between calls, so
 * queryCalendarId or createCalendar has to run before insertEvent, which writes whatever id they
 * last stored, or -1 if neither succeeded. Event ids travel as strings in the bean and are parsed
 * to long for the provider URIs, so a non-numeric id throws NumberFormatException. getInstance
 * hands out one shared instance.
 */
package com.brilalix.com.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.brilalix.com.R;
import com.brilalix.com.bean.CalendarEventBean;

import java.util.TimeZone;

/**
 * 日历工具类
 */

public class CalendarHelper {

    /**
     * Base URI for event rows; delete and update append the event id to it, so id 42 gives
     * .../events/42.
     */
    protected final String eventsUri = "content://com.android.calendar/events";
    /**
     * Id of the app's calendar, set by createCalendar or queryCalendarId and written into every
     * inserted event; it stays -1 until one of them succeeds.
     */
    protected int calendarId = -1;

    public static CalendarHelper instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CalendarHelper getInstance() {
        if (null == instance)
            instance = new CalendarHelper();
        return instance;
    }

    /**
     * 删除一个日历事件
     * <uses-permission android:name="android.permission.WRITE_CALENDAR" />
     */
    public int deleteEvent(Context context, long eventId) {
        Uri uri = ContentUris.withAppendedId(
                Uri.parse(eventsUri),
                eventId);//uri 最后加上一个需要删除的ID
        ContentResolver localContentResolver = context.getContentResolver();
        // Returns the number of rows the provider deleted, which is 0 when no event has this id.
        return localContentResolver.delete(uri, null, null);


    }

    /**
     * 更新一个日历事件
     * <uses-permission android:name="android.permission.WRITE_CALENDAR" />
     */
    public int updateEvent(Context context, CalendarEventBean iItem) {
        // Throws NumberFormatException when the bean's id is null or not a number.
        long id = Long.parseLong(iItem.getEventId());
        ContentValues v = new ContentValues();
        v.put("title", iItem.getTitle());
        v.put("description", iItem.getDescription());
        v.put("dtstart", iItem.getBeginTime());
        v.put("dtend", iItem.getEndTime());
        // Only the string "1" turns the flag on; any other value, including null, is stored as
        // false. The same rule applies to hasAlarm.
        v.put("allDay", "1".equals(iItem.getIsAllDay()));
        v.put("hasAlarm", "1".equals(iItem.getHasAlarm()));
        // The timezone is the device default at the time of the update, not the zone the event was
        // created with.
        v.put("eventTimezone", TimeZone.getDefault().getID());

        Uri uri = ContentUris.withAppendedId(
                Uri.parse(eventsUri), id);//uri 最后加上一个需要更新的ID

        // Returns the count of updated rows; 0 means no event with this id was found.
        return context.getContentResolver().update(uri, v, null, null);
    }

    /**
     * 添加一个日历事件，返回事件ID，失败时返回 -1
     */
    public long insertEvent(Activity context, CalendarEventBean iItem) {
        long EventID = -1;
        ContentValues event = new ContentValues();
        // Uses the shared calendarId, so the calendar must be queried or created first; a value of
        // -1 is sent unchanged.
        event.put("calendar_id", calendarId);
        event.put("title", iItem.getTitle());

        event.put("description", iItem.getDescription());
        event.put("dtstart", iItem.getBeginTime());
        event.put("dtend", iItem.getEndTime());
        event.put("allDay", "1".equals(iItem.getIsAllDay()));
        event.put("hasAlarm", "1".equals(iItem.getHasAlarm()));
        event.put("eventTimezone", TimeZone.getDefault().getID());//这个是时区

        Uri eventsUri = Uri.parse("content://com.android.calendar/events");


        ContentResolver cr = context.getContentResolver();


        Uri result = cr.insert(eventsUri, event);
        if (null != result) {
            // The provider returns the new row's URI, whose last segment is the event id, so
            // .../events/17 gives 17.
            EventID = Long.parseLong(result.getLastPathSegment());
        }

        return EventID;

    }

    /**
     * The calendar provider only inserts a calendar row when the caller is marked as a sync
     * adapter and names the account and account type, which these query parameters supply.
     */
    private Uri buildCalendarUri(Context context) {
        Uri calUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.app_name))
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        return calUri;
    }

    /**
     * Inserts a local, visible, owner-access calendar named after the app and stores its id in
     * calendarId; if the insert returns null, the previous calendarId (initially -1) is returned.
     */
    public int createCalendar(Context context) {

        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.app_name));
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);//Local
        value.put(CalendarContract.Calendars.NAME, context.getString(R.string.app_name));
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.app_name));
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, context.getString(R.string.app_name));
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri result = context.getContentResolver().insert(buildCalendarUri(context), value);

        if (result != null) {
            // The row id is parsed as long and narrowed to int to fit calendarId.
            calendarId = (int) Long.parseLong(result.getLastPathSegment());
        }
        return calendarId;
    }


    /**
     * Finds the app's calendar by account name and caches its id; without READ_CALENDAR, or when
     * no row matches, it returns -1 and leaves calendarId unchanged.
     */
    public int queryCalendarId(Context context) {
        String[] projection = new String[]{CalendarContract.Calendars._ID};
        ContentResolver contentResolver = context.getContentResolver();
        Uri uriEvent = CalendarContract.Calendars.CONTENT_URI;
        String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = '" + context.getString(R.string.app_name) + "'))";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = contentResolver.query(uriEvent, projection, selection, null, null);
            if (cursor != null) {
                try {
                    // Only the first matching calendar is used when several share the account
                    // name.
                    if (cursor.moveToNext()) {
                        Logger.debug("id", cursor.getInt(0) + "");
                        calendarId = cursor.getInt(0);
                        return calendarId;
                    }
                } finally {
                    // The finally block also closes the cursor on the early return above.
                    cursor.close();
                }
            }
        }
        return -1;
    }

    /**
     * Checks whether the provider still has a row for the bean's event id; a null context or an
     * empty id gives false without querying.
     */
    public boolean eventExists(Context context, CalendarEventBean iItem) {
        if (context == null || TextUtils.isEmpty(iItem.getEventId()))
            return false;
        Uri uri = ContentUris
                .withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(iItem.getEventId()));
        Cursor cur = context.getContentResolver()
                .query(uri, null, null, null, null);
        boolean exists = cur != null && cur.getCount() > 0;
        if (cur != null)
            cur.close();
        return exists;
    }
}
