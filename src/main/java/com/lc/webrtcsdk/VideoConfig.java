/*
 * Holds call state shared across the process as static fields: constant key strings, each paired
 * with a mutable value for the room number, audio/video status, media type, collaboration UI state
 * and the current members string, plus two desktop-sharing thresholds.
 */
package com.lc.webrtcsdk;

public class VideoConfig {
    /**
     * 协房间键
     */
    public static final String RTC_ROOM_KEY = "RTC_ROOM";
    /**
     * 音视频状态
     */
    public static final String RTC_STATUS_KEY = "RTC_STATUS";
    /**
     * 协房间号
     */
    public static String RTC_ROOM_VALUE = "";
    /**
     * 协同状态
     */
    public static final String RTC_COBROWER_STATUS_KEY = "RTC_COBROWER_STATUS";
    /**
     * 协同界面状态
     */
    public static int cobrower_status = 0;
    /**
     * 协同界面类型
     */
    public static int cobrower_ui_status = 0;
    /**
     * 音视频状态
     */
    public static boolean RTC_STATUS_VALUE = false;
    /**
     * 多媒体类型
     */
    public static final String RTC_MEDIATYPE_KEY = "RTC_MEDIATYPE";
    /**
     * 多媒体类型
     */
    public static String RTC_MEDIATYPE_VALUE = "";
    /**
     * 当前协同user
     */
    public static String members = "";
    /**
     *  桌面共享超时
     */
    public static final int DESKTOP_TIMEOUT_HINT = 300;
    /**
     * Companion threshold to DESKTOP_TIMEOUT_HINT; both are compile-time constants, so code that
     * reads them must be rebuilt after a change.
     */
    public static final int DESKTOP_TIMEOUT_END_HINT = 60;
}
