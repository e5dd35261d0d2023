/*
 * Success reports the policy check as one boolean; failure gives an int code and a message.
 */
package com.qualevik.fido.client.sdk.core;

/** Result of checkPolicy(). */
public interface IUafCheckPolicyCallback {
    void onUafCheckPolicyComplete(boolean result);

    void onUafCheckPolicyFailed(int errorCode, String errorMessage);
}
