/*
 * Converts dp to whole pixels and caches the display density on the first call; for example, 5 dp
 * at density 2.5 gives 12 px.
 */
package com.dalsabex.libproject.progressHUD;

import android.content.Context;

class DensityUtil {

    private static float density = 0;

    public static int dpToPx(float dp, Context context) {
        if (DensityUtil.density == 0) {
            DensityUtil.density = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * DensityUtil.density);
    }
}
