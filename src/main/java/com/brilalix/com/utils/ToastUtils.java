/*
 * Shows short toasts one at a time: the static field keeps the last toast shown, and each call
 * cancels it before making a new one, so quick calls replace rather than queue.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Toast toast;

    public ToastUtils() {
    }

    public static void showToast(Context context, int resId) {
        if(toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, String msg) {
        if(toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
