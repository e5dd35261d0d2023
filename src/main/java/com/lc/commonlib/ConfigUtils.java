/*
 * Reads runtime settings through the context stored by App, so App.initApp must run first.
 * isDebuggable checks the package's debuggable flag. loadConfig copies four endpoint properties
 * from an asset file into Constant fields and logs them.
 */
package com.lc.commonlib;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtils {

    public static boolean isDebuggable () {
        PackageManager pm = App.getAppCtx().getPackageManager();
        boolean debuggable = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(App.getAppCtx().getPackageName(), 0);
            // If the package-name lookup fails, the error is logged and the result stays false.
            debuggable =  (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }catch (PackageManager.NameNotFoundException e){
            Logger.getInstance().error(ConfigUtils.class,"isDebuggable",e);
        }
        Logger.getInstance().info(ConfigUtils.class,"isDebuggable:" + debuggable);
          return debuggable;
    }

    public static void loadConfig(){
        InputStream in = null;
        try {
            in = App.getAppCtx().getAssets().open("egoo_config.properties");
            Properties properties = new Properties();
            properties.load(in);
            // A key missing from the file sets its field to null. An IOException while opening or
            // loading skips all four assignments.
            Constant.MGW = properties.getProperty("mgw");
            Constant.WS = properties.getProperty("ws");
            Constant.RESTFULLAPI = properties.getProperty("restFulApi");
            Constant.FILESERVER = properties.getProperty("fileServer");

            String log ="mgw:" + Constant.MGW +
                    "\n ws:" + Constant.WS +
                    "\n restFulApi:" + Constant.RESTFULLAPI +
                    "\n fileServer:" + Constant.FILESERVER;

            Logger.getInstance().info(ConfigUtils.class,"Config:" + log);
            android.util.Log.e("ConfigUtils","log====:" + log);

        } catch (IOException e) {
            Logger.getInstance().error(ConfigUtils.class,"Load config exception",e);
        }finally {
            // in stays null if open threw, so close is tried only on a stream that was actually
            // opened.
            if (!AppUtil.checkNull(in)){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
