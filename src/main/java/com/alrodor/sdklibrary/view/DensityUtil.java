/*
 * Converts dp to whole pixels, rounding by adding 0.5 before truncation.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;

class DensityUtil {

    static int dpToPx(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
