/*
 * Holds the launch-flow prompts in mutable static fields that start with English defaults.
 * initString overwrites them in place, so every later read in the process sees the new text.
 */
package com.nortato.string;

import com.nortato.bean.BOCLFString;

/** The prompts the launch flow shows; English until the host hands other texts to initString. */
public class LangString {
    public static String root_prompt = "This device appears to be rooted. Using the app on it is not safe.";
    public static String network_prompt = "No network connection. Please check your network settings.";
    public static String os_prompt = "The operating system version of this device is not supported.";
    public static String common_affirm = "OK";
    public static String common_retry = "Retry";
    public static String common_cancel = "Cancel";
    public static String certs_failed = "Secure connection failed. Please try again later.";
    public static String certs_failed_toupdate = "Secure connection failed. Please update the app.";

    /**
     * A null set leaves every prompt unchanged. Otherwise each prompt is replaced on its own, so a
     * set that carries only some texts keeps the current values for the rest.
     */
    public static void initString(BOCLFString string) {
        if (string == null) {
            return;
        }
        root_prompt = pick(string.root_prompt, root_prompt);
        network_prompt = pick(string.network_prompt, network_prompt);
        os_prompt = pick(string.os_prompt, os_prompt);
        common_affirm = pick(string.common_affirm, common_affirm);
        common_retry = pick(string.common_retry, common_retry);
        common_cancel = pick(string.common_cancel, common_cancel);
        certs_failed = pick(string.certs_failed, certs_failed);
        certs_failed_toupdate = pick(string.certs_failed_toupdate, certs_failed_toupdate);
    }

    /**
     * Returns the given text unless it is null, so an empty string still replaces the current
     * text.
     */
    private static String pick(String given, String current) {
        return given == null ? current : given;
    }
}
