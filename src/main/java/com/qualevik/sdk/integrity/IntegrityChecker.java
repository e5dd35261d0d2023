/*
 * Runs static checks on the device and the app: root indicators, emulator build properties, the
 * ADB setting and whether the app is signed with the Android debug certificate. runCommand and
 * hasSuBinary start external processes and hand each one to closeProcess, which closes its streams
 * and destroys it. runCommand, hasSuBinary and hasDebugSignature turn their expected failures into
 * null or false results rather than throwing.
 */
package com.qualevik.sdk.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class IntegrityChecker {
    public static final boolean DEBUG = false;

    // This is the CERT_PRINCIPAL for Android debug keys. This is used by all apps that are
    // signed with the Android debug key.
    private static final X500Principal DEBUG_CERT_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Returns the command's standard output with blank lines dropped and each kept line ended by a
     * newline; for example, output lines "a", "", "b" give "a\nb\n". Returns an empty string when
     * there is no non-blank output and null on any exception. Standard error is not read.
     */
    public static String runCommand(final String cmd) {
        String result;
        Process process = null;
        try {
            //Run the command
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            //Grab the results
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.length() > 0) {
                    buffer.append(line).append('\n');
                }
            }
            result = buffer.toString();
        } catch (Exception e) {
            result = null;
        } finally {
            // process is null only when exec itself failed; otherwise it is closed even after a
            // read error.
            if (process != null) {
                closeProcess(process);
            }
        }
        return result;
    }

    public static boolean isDeviceRooted() {
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        // Short-circuits: the su probe runs only when the Superuser file is absent and the build
        // tags lack test-keys.
        return (Build.TAGS != null && Build.TAGS.contains("test-keys")) || hasSuBinary();
    }

    /**
     * True on an emulator image: goldfish/ranchu hardware, a generic build fingerprint or an
     * "sdk" model.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("sdk");
    }

    public static boolean isAdbEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only an exact value of 1 counts as enabled, and a missing setting reads as 0. From
            // API 17 the Global key name is used, before that the Secure one.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } else {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
        }
    }

    public static boolean hasSuBinary() {
        try {
            // Returns true whenever a process starts at all, regardless of its exit status or
            // output; the process is closed at once.
            Process process = Runtime.getRuntime().exec("su");
            closeProcess(process);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each stream is closed in its own try so that one failure cannot skip the rest, and destroy
     * runs last.
     */
    private static void closeProcess(Process process) {
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
        }
        try {
            process.getInputStream().close();
        } catch (IOException ignored) {
        }
        try {
            process.getErrorStream().close();
        } catch (IOException ignored) {
        }
        process.destroy();
    }

    public static boolean hasDebugSignature(Context context) {
        boolean hasDebugSignature = false;
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            int signatureCount = signatures.length;
            for (int i = 0; i < signatureCount; i++) {
                Signature signature = signatures[i];
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                // Parses each signing certificate as X.509 and compares its subject with the debug
                // principal; the first match returns true.
                hasDebugSignature = ((X509Certificate) certFactory.generateCertificate(stream))
                        .getSubjectX500Principal().equals(DEBUG_CERT_PRINCIPAL);
                if (hasDebugSignature) {
                    return hasDebugSignature;
                }
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
        }
        // Reached only when no certificate matched or when a missing package or unparsable
        // certificate was caught, so the result is false.
        return hasDebugSignature;
    }
}
