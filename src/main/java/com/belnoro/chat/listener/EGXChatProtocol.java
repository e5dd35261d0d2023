package com.belnoro.chat.listener;

import android.app.Activity;

/** What the chat SDK asks of the host app, and how the app answers. */
public interface EGXChatProtocol {

    /** Set by the host app through ChatSDKManager.setChatWatcher. */
    interface AppWatcher {
        void redirectToMbkFunc(String action1, String action2, String data);

        void getMbkAccessToken(String oldUserSrcVal, String newUserSrcVal, AppCallback callback);

        void confirmMbkAccessToken(String userSrcVal, String sessionId, String appStr, String hashStr, AppCallback callback);

        void notifyLoginMbk(String userSrcVal, String sessionId, String userType);

        void getMbkLgnInfo(String instId, AppCallback callback);

        void getMbaInfo(String request, AppCallback callback);

        void notifyMbaAction(Activity activity, String action, String actionName, String extra, AppCallback callback);

        void getCertFromMbaSrv(String id, String totoken, AppCallback callback);
    }

    /** The host's answer to one AppWatcher call. */
    interface AppCallback {
        void returnValue(String value);
    }
}
