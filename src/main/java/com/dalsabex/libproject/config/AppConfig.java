package com.dalsabex.libproject.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Switches and links shared by the FRP screens for one run.
 */
public class AppConfig {
    /** Value of a remote on/off switch that is set. */
    public static final String ON_VALUE = "ON";

    public static String currentWebLink = "";
    public static boolean isMp4Tutorial;
    public static boolean isTracking;
    public static boolean isWebLinkMode;
    public static boolean mbkhkTrackEnabled;
    public static boolean soundEnabled = true;
    public static boolean skipStartSound;
    public static boolean resultDialogShowing;

    /** Upload reply status -> message. */
    public static Map<String, String> uploadErrorMessages = new HashMap<>();

    public static String[] categoryOneCodes = {};
    public static String[] categoryTwoCodes = {};
    public static String[] categoryThreeCodes = {};
}
