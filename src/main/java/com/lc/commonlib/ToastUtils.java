/*
 * A lazily created singleton that shows short toasts by posting to the main executor, so show may
 * be called from any thread.
 */
package com.lc.commonlib;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static ToastUtils instance = null;

    private ToastUtils() {

    }

    public static ToastUtils getInsctance() {
        if (instance == null) {
            instance = new ToastUtils();
        }

        return instance;
    }

    public void show(final Context mContext, final String id) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The string passed as id is shown as the toast text itself.
                Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
