/*
 * Declares the commands that a screen's floating chat window accepts, from showing and hiding it
 * to passing user, language and co-browsing state, plus setters for its click and permission
 * listeners.
 */
package com.belnoro.chat.listener;

import org.json.JSONObject;

/** The float window fragment of the current screen, as ChatSDKManager drives it. */
public interface FloatController {
    void showWindow();

    void showWindow(String code);

    void hideWindow();

    void showWindowHint();

    void updateFloatIcon();

    /**
     * The JSON object has the same type that OnPermission.onPermissionResult receives.
     */
    void setPermssionResult(JSONObject object);

    void setSdkLanguage(String language);

    void setCobrowerStatus(boolean cobrowerStatus);

    void unRegisterUser();

    void goProtoclActivity();

    void zoomCustomerAgent();

    void updateCobwer(boolean coBrowing, boolean audio);

    void inChatByPayOrMortgage(String language);

    void inChatByLogout(String language);

    /**
     * Takes the same six values, in the same order, as registerUser.
     */
    void inChatByLogin(String loginStatus, String realUsername, String its, String segment, String language, String cinNum);

    void coBrowerOutChat();

    void cobrowerInChat();

    void goOnlineTrade(String url);

    void goRobotVideoOrChat();

    void setOnFloatClickListener(OnFloatClick listener);

    void setOnPermissionListener(OnPermission listener);

    void registerUser(String loginStatus, String realUsername, String its, String segment, String language, String cinNum);
}
