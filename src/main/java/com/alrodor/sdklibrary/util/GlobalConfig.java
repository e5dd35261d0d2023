/*
 * Holds process-wide settings and shared state in public static fields with no synchronisation,
 * readable and writable from any class. It covers limits and feature switches, lists that track
 * events before and after sending, fixed groups of code strings, localised network notices,
 * retained bitmaps, and a table from server result codes to text. The static block fills that
 * table once, when the class is first used.
 */
package com.alrodor.sdklibrary.util;

import android.graphics.Bitmap;

import com.alrodor.sdklibrary.bean.GAEventParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalConfig {

    /**
     * 1024 * 1024 * 16 = 16,777,216 bytes.
     */
    public static int maxBytes = 1024 * 1024 * 16;

    public static boolean sendEventsAtOnce = true;

    public static String tutorialVideoUrl;

    /**
     * Plain ArrayLists, so use from more than one thread needs outside coordination.
     */
    public static List<GAEventParams.EventBean> pendingEvents = new ArrayList<>();
    public static List<GAEventParams.EventBean> sentEvents = new ArrayList<>();

    /**
     * Codes are strings, which keeps leading zeros such as "0205". Only codeGroupFive is final,
     * and even its array elements can still be changed.
     */
    public static String[] codeGroupOne = {"2001", "2101", "2201", "2301", "2401", "2501", "3101"};
    public static String[] codeGroupTwo = {"2005", "2105", "2205", "2305", "2405", "2505", "3105"};
    public static String[] codeGroupThree = {"2004", "2104", "2304", "2307", "2504", "2507", "3202", "3203"};
    public static String[] codeGroupFour = {"2206", "2306", "2406", "2506",
            "2603", "2606", "2703", "2706",
            "0903", "0907", "1003", "1007",
            "1103", "1107", "1203", "1207",
            "1302", "1303", "1402", "1403",
            "1505"};
    public static final String[] codeGroupFive = {
            "0205", "0305", "0306", "0405", "0406",
            "0503", "0505", "0506", "0605", "0606",
            "0706"};

    public static List<String> eventIds = new ArrayList<>();
    public static Map<String, String> errorMessages = new HashMap<>();      //错误描述列表

    public static boolean soundEnabled = true;
    public static String switchOn = "ON";
    public static String switchOff = "OFF";

    public static boolean trackingEnabled = true;
    public static long lastTimestamp = 0;

    public static boolean tncDialogShowing = false;

    public static boolean isMp4Link = true;

    //網絡不穩定時的提示文字
    public static String messageTraditional = "現時網絡不穩定，請點擊重新載入。";
    public static String messageSimplified = "现时网络不稳定，请点击刷新。";
    public static String messageEnglish = "The network is unstable at the moment. \nPlease click to reload.";

    /**
     * Bitmaps kept here stay referenced for the life of the process until removed, so they are not
     * garbage collected.
     */
    public static List<Bitmap> bitmaps = new ArrayList<>();

    static {
        //错误描述
        errorMessages.put("0", "Success");
        errorMessages.put("1", "VSS:Invalid Input");
        errorMessages.put("2", "VSS:Token Expired");
        errorMessages.put("3", "VSS:Duplicate upload");
        errorMessages.put("4", "VSS:File too large");
        errorMessages.put("5", "VSS:Too manay file upload");
        errorMessages.put("7", "VSS:Upload too many times");
        errorMessages.put("8", "VSS:Too many concurrent users");
        errorMessages.put("9", "VSS:File is empty");
        errorMessages.put("11", "VSS:Parameters number not legitimate");
        errorMessages.put("12", "VSS:SourceApp not legitimate");
        errorMessages.put("13", "VSS:TargetApp not legitimate");
        errorMessages.put("14", "VSS:SeqNumber not legitimate");
        errorMessages.put("21", "VSS:Token failed decryption");
        errorMessages.put("51", "VSS:SPE Engine Error");
        errorMessages.put("52", "VSS:Virus detected");
        errorMessages.put("91", "VSS:Uploaded file is not an ZIP file");
        errorMessages.put("99", "VSS:other error");
    }
}
