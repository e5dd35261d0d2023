/*
 * Converts density-independent pixels to pixels with the display density, and reads the screen
 * height in pixels.
 */
package com.lc.commonlib;

import android.content.Context;

/*************************************************
 * Description: 尺寸转换类
 **************************************************/
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        // Alias of dip2px with identical results.
        return dip2px(context, dpValue);
    }

    // 屏幕高度(px)
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
