/*
 * Holds process-wide settings and lookup tables as static fields. The service addresses start as
 * null until assigned, while the tip times, page whitelists and robot flags are non-final and keep
 * their defaults until overwritten. The MIME table pairs a dotted file suffix with its MIME type,
 * one pair per row.
 */
package com.lc.commonlib;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*************************************************
 * Description: 常量类
 **************************************************/
public class Constant {
    // 服务地址, ConfigUtils.loadConfig 从 assets 配置读入
    public static String MGW;
    public static String WS;
    public static String RESTFULLAPI;
    public static String FILESERVER;

    // 提示时间(毫秒), ChatApi 以服务端参数覆盖
    public static int TIPS_TIME_THREE_MINUTES = 3 * 60 * 1000;
    /**
     * The defaults work out to 180000 ms for the three-minute tip and 240000 ms for this
     * four-minute one.
     */
    public static int TIPS_TIME_FOURE_MINUTES = 4 * 60 * 1000;

    // 用户 -> 坐席名
    public static final Map<String, String> AGENTS = new ConcurrentHashMap<>();

    public static boolean APP_START_IF_HAS_SESSION_END_SESSION = false;

    // 可共享屏幕的页面, 逗号分隔, ChatApi 从服务端读入
    public static String WHITE_PAGE_LIST_FOR_MBK = "";
    public static String WHITE_PAGE_LIST_FOR_MORTGAGE = "";

    // 计时提示的页面
    public static final List<String> BRILALIX_PAGEIDS = Arrays.asList("/loan/mortgage.do");
    /**
     * Arrays.asList gives fixed-size lists, so add or remove on either list throws
     * UnsupportedOperationException, while set can still replace the single entry.
     */
    public static final List<String> MORTGAGE_PAGEIDS = Arrays.asList("/loan/mortgage.do");

    /**
     * Both robot flags default to true.
     */
    public static boolean WM_HAS_ROBOT = true;
    public static boolean ENRICH_HAS_ROBOT = true;

    // 后缀 -> MIME
    public static final String[][] MIME_MapTable = {
            {".3gp", "video/3gpp"},
            {".avi", "video/x-msvideo"},
            {".bmp", "image/bmp"},
            {".csv", "text/csv"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".gif", "image/gif"},
            {".htm", "text/html"},
            {".html", "text/html"},
            {".jpeg", "image/jpeg"},
            {".jpg", "image/jpeg"},
            {".key", "application/x-iwork-keynote-sffkey"},
            {".mp3", "audio/mpeg"},
            {".mp4", "video/mp4"},
            {".numbers", "application/x-iwork-numbers-sffnumbers"},
            {".pages", "application/x-iwork-pages-sffpages"},
            {".pdf", "application/pdf"},
            {".png", "image/png"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".rtf", "application/rtf"},
            {".txt", "text/plain"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xps", "application/vnd.ms-xpsdocument"}
    };
}
