/*
 * Queries the active network through ConnectivityManager and reports whether it is connected and
 * whether it is Wi-Fi or mobile. Both public checks go through activeInfo, which yields null when
 * AppUtil.checkNull rejects the context or no ConnectivityManager is returned. In that case the
 * checks answer false or "" instead of throwing.
 */
package com.lc.commonlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*************************************************
 * Description: 网络状态类
 **************************************************/
public class NetWorkUtils {

    private static NetworkInfo activeInfo(Context context) {
        if (AppUtil.checkNull(context)) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        // A network can be active yet not connected, for example while it is still connecting, so
        // both conditions are needed.
        return info != null && info.isConnected();
    }

    public static boolean checkNetworkConnect(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * @return "WIFI", "MOBILE", or "" when there is no network
     */
    public static String getAPNType(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "MOBILE";
        // Other transport types, such as Ethernet, also give "", the same answer as having no
        // network.
        return "";
    }
}
