/*
 * Base class for actions bound to either an Activity or a Fragment. Each constructor sets only one
 * of the two fields and leaves the other null, so subclasses must know which one they were built
 * with. It provides empty lifecycle hooks for subclasses to override, and a shared HybridCallback
 * for bridge calls.
 */
package com.brilalix.com.action;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.hybrid.HybridCallback;

public class BaseAction {
    private static final String TAG = "BaseAction";
    protected Activity activity;
    protected Fragment fragment;
    protected String tokenStr;

    public BaseAction(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the fragment is set here, so activity stays null for actions built this way.
     */
    public BaseAction(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    /**
     * Shared by subclass bridge calls: unknown actions are silently ignored, while exceptions are
     * logged with their full stack trace.
     */
    protected HybridCallback callBack = new HybridCallback() {
        @Override
        public void actionNotFound(String name, String type) {

        }

        @Override
        public void errorMsg(Exception e) {
            Logger.error(TAG, "HybridCallBack: errorMsg(" + Log.getStackTraceString(e) + ")");
        }
    };

    class Token {
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {

            this.token = token;

        }


    }
}
