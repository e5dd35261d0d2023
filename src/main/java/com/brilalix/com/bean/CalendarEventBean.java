/*
 * Carries one calendar event: begin and end times, event id, all-day and alarm flags, title,
 * description and a token. Each field is a String with a plain getter and setter.
 */
package com.brilalix.com.bean;

public class CalendarEventBean {

    private String beginTime;
    private String endTime;
    private String eventId;
    /**
     * The all-day and alarm flags are Strings rather than booleans, so any text is kept as given
     * and callers decide how to read it.
     */
    private String isAllDay;
    private String hasAlarm;
    private String title;
    private String description;
    /**
     * Held alongside the event fields; nothing in this class uses it.
     */
    private String token;

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getIsAllDay() {
        return isAllDay;
    }

    public void setIsAllDay(String isAllDay) {
        this.isAllDay = isAllDay;
    }

    public String getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(String hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
