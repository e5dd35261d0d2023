/*
 * Reads screen width and height in pixels from the resources' display metrics and converts dp and
 * sp to pixels; several methods are aliases that forward to one another, so each such pair returns
 * the same value.
 */
package com.alrodor.sdklibrary.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen sizes and unit conversions.
 */
public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return screenHeight(activity);
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** The screen as "width*height" in pixels. */
    public static String getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, a 1080 by 2340 screen gives the text 1080*2340.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static void disableViews(View... views) {
        for (View view : views) {
            // Null entries in the array are skipped.
            if (view != null) {
                view.setEnabled(false);
            }
        }
    }
}
