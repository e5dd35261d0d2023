/*
 * Runs InstanceID token calls on AsyncTask background threads. registerToken fetches a token,
 * compares it with the one AppUtils has stored, and saves it if it is new or changed. It records
 * "true" or "false" under devicetoken_change, keeps a replaced token under oldDeviceToken, and
 * then calls onSuccess or onFailure on the main thread. deleteToken removes the token for the
 * given entity and scope. Both methods store their task in tokenTask, so a second call replaces
 * the reference without stopping the first task.
 */
package com.brilalix.com.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers and deletes the InstanceID token in the background.
 */
public class GcmTokenManager {
    public static String TAG = "GCM Push";
    AsyncTask<Void, Void, Void> tokenTask;

    public GcmTokenManager() {

    }

    /**
     * Fetches the device token and records whether it has changed.
     */
    public void registerToken(final Context context, final String authorizedEntity, final String scope, final Bundle options, final GcmTokenCallback callback) {
        tokenTask = new AsyncTask<Void, Void, Void>() {
            // This flag is set on the background thread and read in onPostExecute; AsyncTask makes
            // the writes from doInBackground visible there.
            private boolean tokenRegistered;

            @Override
            protected Void doInBackground(Void... params) {
                // If the task was cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so the callback is never called.
                if (isCancelled()) {
                    return null;
                }

                try {
                    // getToken blocks, which is why it runs inside doInBackground instead of on
                    // the main thread.
                    String token = InstanceID.getInstance(context).getToken(authorizedEntity, scope, options);

                    Logger.debug(TAG, "gcm token register success:" + token);

                    // The flag is set before the preference writes, but any exception thrown by
                    // them is caught below and sets it back to false.
                    tokenRegistered = true;

                    // Compare the new token with the stored one to detect a change.
                    String recentToken = AppUtils.getInstance().getDeviceToken(context);

                    // Cases: no stored token gives true and saves the new one; a different token
                    // gives true, keeps the old one under oldDeviceToken and saves the new one;
                    // the same token gives false; an empty new token gives false and saves
                    // nothing.
                    if (!TextUtils.isEmpty(token)) {
                        if (TextUtils.isEmpty(recentToken)) {
                            SharedPreferencesUtil.putPreference("devicetoken_change", "true");
                            AppUtils.getInstance().saveDeviceToken(context, token);
                        } else if (!token.equals(recentToken)) {
                            SharedPreferencesUtil.putPreference("devicetoken_change", "true");
                            SharedPreferencesUtil.putPreference("oldDeviceToken", recentToken);
                            AppUtils.getInstance().saveDeviceToken(context, token);
                        } else {
                            SharedPreferencesUtil.putPreference("devicetoken_change", "false");
                        }
                    } else {
                        SharedPreferencesUtil.putPreference("devicetoken_change", "false");
                    }
                } catch (Exception e) {
                    Logger.error("InstanceIdHelper", Log.getStackTraceString(e));
                    Logger.info("TAG", "gcm token register fail.");

                    // A failure also writes "false", so a "true" left by an earlier run does not
                    // survive.
                    SharedPreferencesUtil.putPreference("devicetoken_change", "false");

                    tokenRegistered = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (tokenRegistered) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        };

        tokenTask.execute();
    }

    public void deleteToken(final BaseActivity activity, final String authorizedEntity, final String scope, final Bundle options) {
        tokenTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only IOException is caught; any other exception escapes the background task.
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    InstanceID.getInstance(activity).deleteToken(authorizedEntity, scope);
                    // Both runOnUiThread runnables have empty bodies, so success and failure
                    // cannot be told apart from outside.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (IOException e) {
                    Logger.error("InstanceIdHelper", Log.getStackTraceString(e));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                return null;
            }
        };

        tokenTask.execute();
    }

}
