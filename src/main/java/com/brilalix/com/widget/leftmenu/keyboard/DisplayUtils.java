/*
 * Static helpers that read the context's display metrics. Dp values are scaled by screen density
 * and rounded, screen sizes come straight from the metrics, and the status bar height is looked up
 * as a system dimension.
 */
package com.brilalix.com.widget.leftmenu.keyboard;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Screen sizes and dp conversions for the menus, dialogs and pages.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        return dp2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        // Rounding gives the nearest pixel: at density 2.75, 10 dp is 27.5 and becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // When the system resource is not found the identifier is 0, and the height falls back to
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The view's height, measured first when it has not been laid out yet. */
    public static int getViewHeight(View view) {
        if (view == null) {
            return 0;
        }
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        // An unspecified spec lets the view pick its own size, so the result is the height it
        // wants, not one fitted to a parent.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }
}
