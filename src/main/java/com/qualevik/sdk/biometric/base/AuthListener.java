package com.qualevik.sdk.biometric.base;

/** 
 * The callback listener provided to be called by {@link BiometricAuthenticator BiometricAuthenticator} 
 * @hide
 */
public interface AuthListener {

  /** Called on a successful authentication attempt. */
  void onSuccess();

  /** Called on a failed authentication attempt. */
  void onFailedAttempt(int authAttempts);

  /** Called when an error has occured during the authentication attempt. */
  void onError(int errorCode, CharSequence errMsg);

  /** Called when a user probably needs to be helped with an issue, such as poor quality acquisition. */
  void onHelp(int helpCode, CharSequence helpMsg);

}
