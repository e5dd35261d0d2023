/*
 * Handles the result of a soft-token authentication response on the UI thread. It reports the
 * outcome to the SDK through notifyUafResult and records blacklisted authenticator types in
 * AppPreferences for certain error codes. On response code 1200 it runs EncryptPreOtpTask over the
 * returned OTP and control values before passing the result to the success callback. Each failure
 * goes to the optional error callback, and for codes 553 to 560 that error can become a
 * switch-to-SMS error when PasscodeCapture reports the SMS switch enabled. setAuthType must be
 * called with a non-null value before such an error arrives while that switch is on.
 */
package com.telletro.boc.sotp.task;

import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.authapp.task.IRelyingPartyTaskPostExecute;
import com.telletro.boc.sotp.passcode.PasscodeCapture;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;

public class DefaultCreateAuthenticationResponsePostExecute implements
		IRelyingPartyTaskPostExecute<SoftTokenAuthenticationResponseResponse> {

	private static final String DEFAULT_ERROR_CODE = "D409#0101";
	private IOperationErrorCallback errorCallback;
	/**
	 * Compared case-insensitively with "F" for authenticator errors; any other value permits the
	 * SMS switch.
	 */
	private String authType;
	private ICreateAuthenticationResponseSuccess successCallback;

	public String getAuthType() {
		return authType;
	}

	public IOperationErrorCallback getOnError() {

		return errorCallback;
	}

	public ICreateAuthenticationResponseSuccess getOnSuccess() {

		return successCallback;
	}

	@Override
	public void onPostExecute(final RelyingPartyResponse<SoftTokenAuthenticationResponseResponse> response) {
		if (!response.isSuccessful()) { // some error occurred
			// A failed response may still carry a body; when it does, its bio authentication
			// response is reported to the SDK with the fixed code 1500 rather than a code sent by
			// the server.
			if (response.getResponse() != null)
			{
				FidoSdkHolder.getFidoSdk().notifyUafResult(response.getResponse().getFidoBioAuthenticationResponse(), (short) 1500);
			}

			// Blacklisting happens only inside this check, so with no error callback set nothing
			// is stored in preferences.
			if (getOnError() != null) {

				// error codes 553 to 560 blacklist an authenticator type

				if (response.getError().getCode() == 553 || response.getError().getCode() == 554 || response.getError().getCode() == 555 || response.getError().getCode() == 556) {
					// For example, code 554 stores "B" here, while 558 skips this and stores "F"
					// below; codes outside 553 to 560 store nothing.
					AppPreferences.setBlackListAuthenticator("B");
				}

				if (response.getError().getCode() == 557 || response.getError().getCode() == 558 || response.getError().getCode() == 559 || response.getError().getCode() == 560) {
					AppPreferences.setBlackListAuthenticator("F");
				}

				if (response.getError().getCode() == 553 || response.getError().getCode() == 554 || response.getError().getCode() == 555 || response.getError().getCode() == 556
						|| response.getError().getCode() == 557 || response.getError().getCode() == 558 || response.getError().getCode() == 559 || response.getError().getCode() == 560) {

					// For example, code 557 with the SMS switch on and authType "B" reports
					// SWITCH_SMS_OTP_AUTH; with authType "F" or the switch off, the server's error
					// passes through. equalsIgnoreCase is called on authType only when the switch
					// is on.
					if (PasscodeCapture.isSmsSwitchEnabled() && !authType.equalsIgnoreCase("F")) {
						getOnError().onError(Error.SWITCH_SMS_OTP_AUTH);

					} else {
						getOnError().onError(response.getError());
					}

				} else {
					getOnError().onError(response.getError());
				}
			}
			return;
		}
		SoftTokenAuthenticationResponseResponse result = response.getResponse();
		// A successful response with no body is reported as SERVER_RESPONSE_NOT_FOUND and is not
		// treated as success.
		if (result == null) {
			if (getOnError() != null) {
				getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
			}
			return;
		}
		// The SDK is told the server's own response code before the switch, so it is notified for
		// both the 1200 case and the default error case.
		FidoSdkHolder.getFidoSdk().notifyUafResult(result.getFidoBioAuthenticationResponse(), (short) result.getFidoBioResponseCode().intValue());
		switch (result.getFidoBioResponseCode().intValue()) {

			case 1200:

				// The server's encrypted OTP and control value are passed together with the fixed
				// key name "OT_RSA_KEY", and process() is called directly on this thread.
				EncryptPreOtpTask asyncTask = new EncryptPreOtpTask(result.getEncOTP(), result.getControlTS(), "OT_RSA_KEY");
				// A failure here is printed and reported as an error, and success is not reported. If no
				// control value comes back, the server's value is kept.
				try {
					asyncTask.process();
				} catch (Exception e) {
					e.printStackTrace();
					if (getOnError() != null) {
						getOnError().onError(Error.SERVER_RESPONSE_NOT_FOUND);
					}
					return;
				}
				if (asyncTask.getControlTS() != null) {
					// The control value is replaced in the same result object that the success
					// callback then receives.
					result.setControlTS(new String(asyncTask.getControlTS()));
				}
				if (getOnSuccess() != null) {
					getOnSuccess().onSuccess(result);
				}
				break;

			default:
				// Any code other than 1200 becomes an Error built from the server's code and
				// message, so the error callback sees the server's own values.
				if (getOnError() != null) {
					getOnError().onError(new Error(result.getFidoBioResponseCode().intValue(), result.getFidoBioResponseMsg
							()));
				}
				break;
		}
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setOnError(final IOperationErrorCallback listener) {

		this.errorCallback = listener;
	}

	public void setOnSuccess(final ICreateAuthenticationResponseSuccess listener) {

		this.successCallback = listener;
	}

	/**
	 * Interface for a callback to be called on successful completion of the sending the authentication response.
	 */
	public interface ICreateAuthenticationResponseSuccess {

		/**
		 * Completion of sending the authentication response.
		 *
		 * @param result The {@link SoftTokenAuthenticationResponseResponse}.
		 */
		void onSuccess(SoftTokenAuthenticationResponseResponse result);
	}
}
