/*
 * Static checks of the device's network state through ConnectivityManager and TelephonyManager.
 * Each call asks the system services afresh and keeps no state, so results can change between
 * calls.
 */
package com.nortato.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class BOCLFNetUtil {
    /**
     * 检查是否有可用网络
     *
     * @return true 有可用网络 false 无可用网络
     */
    public static boolean activeNetworkIsAvailable(Context context) {
        // Stays false unless the service exists and the active network reports itself available;
        // no active network also gives false.
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null && manager.getActiveNetworkInfo() != null) {
            if (manager.getActiveNetworkInfo().isAvailable()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断网络连接是否移动网络
     *
     * @return true 移动网络连接
     */
    public static boolean isMobilNet(Context context) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        // Only TYPE_MOBILE counts; Wi-Fi, Ethernet or no active network all give false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                result = true;
        }
        return result;
    }

    /**
     * 判断网络状态
     *
     * @return 网络有效
     */
    public static NetworkInfo isNetworkAvailable(Context context) {
        // Returns the first network that reports available, which need not be the active one, or
        // null if none does.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            // API 21 and later enumerate Network handles; older releases fall back to the
            // NetworkInfo array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] allNetworks = connManager.getAllNetworks();
                if (allNetworks != null) {
                    for (Network networkInfo : allNetworks) {
                        // getNetworkInfo can return null for a network that has just gone away, so
                        // that case is skipped.
                        NetworkInfo netInfo = connManager.getNetworkInfo(networkInfo);
                        if (netInfo != null && netInfo.isAvailable()) {
                            return netInfo;
                        }
                    }
                }
            } else {
                for (NetworkInfo netInfo : connManager.getAllNetworkInfo()) {
                    if (netInfo.isAvailable()) {
                        return netInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断网络连接是否wifi
     *
     * @return true wifi连接
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // True only for TYPE_WIFI on the active network; no active network gives false.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * 判断当前网络是否已连接或为UMTS网络
     */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mgrTel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True when the active network is CONNECTED, whatever its type, or when telephony reports
        // UMTS even with no active connection, so it is not limited to Wi-Fi.
        return ((mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED)
                || mgrTel.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
    }

}
