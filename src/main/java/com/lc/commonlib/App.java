/*
 * Keeps one application Context for the process, set by the first initApp that succeeds, plus a
 * shared user and debug flag.
 */
package com.lc.commonlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class App {
    private static Context appCtx;
    public static User mUser;
    public static boolean IS_DEBUG;

    public static Context getAppCtx() {
        return appCtx;
    }

    /**
     * A null context throws. An Activity supplies its application context, and any other
     * non-Application context leaves the field unset.
     */
    public static void initApp(Context context) {
        if (AppUtil.checkNull(context)) throw new NullPointerException("Context connot be null!");
        if (!AppUtil.checkNull(appCtx)) return;//only must init once,if was inited,return directly.
        if (context instanceof Application) {
            appCtx = context;
        } else if (context instanceof Activity) {
            appCtx = context.getApplicationContext();
        } else {
            return;
        }
    }
}
