/*
 * Adjusts an Activity window's status bar: it makes the bar transparent with content drawn beneath
 * it, switches its icons between dark and light, and reads its height in pixels. Dark mode first
 * tries a window flag found by reflection, then falls back to StatusBarModeHelper. After either
 * attempt it sets or clears the platform light-status-bar flag.
 */
package com.brilalix.com.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    public static void makeStatusBarTransparent(Activity activity){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            // Runs only on API 23 and up; the visibility flags are set rather than added, so any
            // other flags on the decor view are replaced.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    public static void setStatusBarDarkMode(Activity activity, boolean darkMode) {

        if (!setWindowDarkMode(activity, darkMode)) {
            setFallbackDarkMode(activity, darkMode);
        }

        // This read-modify-write keeps other flags; darkMode true sets the light-status-bar flag,
        // which asks for dark icons.
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (darkMode) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static boolean setWindowDarkMode(Activity activity, boolean darkMode) {

        Window window = activity.getWindow();

        return setMiuiDarkMode(window, darkMode);

    }

    public static boolean setMiuiDarkMode(Window window, boolean darkMode) {
        try {
            Class<? extends Window> clazz = window.getClass();
            // Any failure, such as this class being absent on the device, ends in false.
            @SuppressLint("PrivateApi") Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
            // setExtraFlags takes a value and a mask: passing the flag as the value sets it, and
            // passing 0 clears it.
            extraFlagField.invoke(window, darkMode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean setFallbackDarkMode(Activity activity, boolean darkMode) {
        try {
            StatusBarModeHelper.setDarkMode(activity, darkMode);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static int getStatusBarHeight(Activity activity){
        // Returns 0 when the framework dimension is not found.
        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (identifier > 0){
            result = activity.getResources().getDimensionPixelSize(identifier);
        }
        Logger.debug("status:",result+"");
        return result;
    }

}
