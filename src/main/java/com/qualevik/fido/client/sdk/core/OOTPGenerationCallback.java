/*
 * Receives the steps of generateOOTP(): the inherited prompts to choose an authenticator or
 * account and to show a transaction, a backup-authenticator choice, then the generated OTP or an
 * Error.
 */
package com.qualevik.fido.client.sdk.core;

/** Callbacks of generateOOTP(). */
public interface OOTPGenerationCallback
        extends IChooseAuthenticator, IChooseAccount, IDisplayTransaction, IServerDataAuthenticate, IAuthenticationListener {

    void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo);

    void onOtpGenerated(String otp, String transactionData, com.qualevik.fido.client.sdk.model.Authenticator[] authenticators, android.os.Bundle extras);

    void onUafAuthenticationFailed(Error error);
}
