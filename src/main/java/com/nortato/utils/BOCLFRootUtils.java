/*
 * Runs RootBeer's root checks with logging off, either as one yes/no answer or as a four-digit
 * code that packs each check's result into one bit.
 */
package com.nortato.utils;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.text.DecimalFormat;

public class BOCLFRootUtils {
    public static boolean checkRoot(Context context) {
        RootBeer rb = new RootBeer(context);
        rb.setLogging(false);
        // The || chain stops at the first check that returns true, so later checks may not run.
        return rb.detectRootManagementApps()
                || rb.detectPotentiallyDangerousApps()
                || rb.checkForBinary("su")
                || rb.checkForRWPaths()
                || rb.detectTestKeys()
                || rb.checkSuExists()
                || rb.checkForRootNative()
                || rb.detectRootCloakingApps();
    }

    public static String getRootErrorCode(Context context) {
        RootBeer rootBeer = new RootBeer(context);
        rootBeer.setLogging(false);
        StringBuffer buffer = new StringBuffer();
        // Ten characters, first to last, form a binary number; the third and seventh are always 0.
        buffer.append(rootBeer.detectRootCloakingApps() ? "1" : "0")
                .append(rootBeer.checkForRootNative() ? "1" : "0")
                .append("0")
                .append(rootBeer.checkForRWPaths() ? "1" : "0")
                .append(rootBeer.checkSuExists() ? "1" : "0")
                .append(rootBeer.checkForSuBinary() ? "1" : "0")
                .append("0")
                .append(rootBeer.detectTestKeys() ? "1" : "0")
                .append(rootBeer.detectPotentiallyDangerousApps() ? "1" : "0")
                .append(rootBeer.detectRootManagementApps() ? "1" : "0");
        // Parsed as base 2 and zero-padded to four digits: only the last check true gives 1, or
        // "0001", only the first gives 512, or "0512", and all eight checks true give 887, or
        // "0887".
        int ret = Integer.parseInt(buffer.toString(), 2);
        String result = new DecimalFormat("0000").format(ret);
        return result;
    }
}
