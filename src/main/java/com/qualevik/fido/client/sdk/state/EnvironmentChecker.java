/*
 * Classifies the runtime as Emulator, Debugger or Passed and returns the enum name as a string.
 * The emulator check reads system properties through reflection on android.os.SystemProperties.
 * The debuggable flag of the application is checked only when no emulator is found, so an emulator
 * running a debuggable build reports Emulator.
 */
package com.qualevik.fido.client.sdk.state;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;

import java.lang.reflect.InvocationTargetException;

public class EnvironmentChecker {

    private enum EnvironmentStatus {
        Emulator,
        Debugger,
        Passed
    }

    public static String getEnvironment() {

        EnvironmentStatus result = EnvironmentStatus.Passed;
        if (isEmulator()) {
            result = EnvironmentStatus.Emulator;
        } else if (isDebuggable()) {
            result = EnvironmentStatus.Debugger;
        }
        return result.toString();
    }

    private static String getSystemProperty(String name) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
        // Reflection is used because SystemProperties is hidden from the public SDK; get is
        // static, so the receiver passed to invoke is ignored.
        return (String) systemPropertyClazz.getMethod("get", new Class[]{String.class}).invoke(systemPropertyClazz, new Object[]{name});
    }

    private static boolean isEmulator() {
        // Any failure, such as a missing class or a null property value, falls through to false,
        // and one failing lookup skips the remaining ones, so an unreadable property never reports
        // an emulator.
        try {
            boolean goldfish = getSystemProperty("ro.hardware").contains("goldfish");
            boolean emu = getSystemProperty("ro.kernel.qemu").equals("1");
            boolean sdk = getSystemProperty("ro.product.model").equals("sdk");
            if (emu || goldfish || sdk) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isDebuggable() {
        Context context = SdkContext.getInstance().getContext();
        // FLAG_DEBUGGABLE is one bit of the flags mask; any nonzero result of the AND means the
        // app is marked debuggable.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

}
