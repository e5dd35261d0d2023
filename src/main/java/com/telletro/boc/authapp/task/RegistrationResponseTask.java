/*
 * Completes registration from the server's answer. The constructor decodes a URL-safe Base64 JSON
 * value into FioRegResponseResponse. process reports both confirmations to the FIDO SDK and
 * requires both codes to be 1200. It then records the fingerprint state and stores the FIO ID as
 * the FIO key that the fingerprint-change tasks check for.
 */
package com.telletro.boc.authapp.task;

import android.os.Build;
import android.util.Base64;

import com.telletro.boc.authapp.exception.FidoAppException;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioRegResponseResponse;

public class RegistrationResponseTask {

	private JsonMapper jsonParser;
	private FioRegResponseResponse response;
	private final String manufacturer = "samsung";

	public RegistrationResponseTask(String value) {
		jsonParser = new JsonMapper();

		// A blank value, or any decode or parse error, leaves response null, which process turns
		// into error 901.
		if (!AppPreferences.isBlank(value)) {
			try {
				response = jsonParser.fromJson(new String(Base64.decode(value, Base64.URL_SAFE)), FioRegResponseResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
		} else {
			response = null;
		}
	}

	public void process() {
		if (response == null) {
			throw new FidoAppException(new Error(901, "Unable to connect to the server.  Is the server running?"));
		}
		// Both results are passed to the SDK before the codes are checked, so the SDK receives
		// them even when an exception follows. The silent result goes first, matching the
		// registration order.
		FidoSdkHolder.getFidoSdk()
				.notifyUafResult(response.getFidoSilentRegistrationConfirmation(),
						response.getFidoSilentResponseCode().shortValue());
		FidoSdkHolder.getFidoSdk().notifyUafResult(response.getFidoRegistrationConfirmation(),
				response.getFidoResponseCode().shortValue());
		// The silent code is checked first, so when both fail the silent error is the one thrown.
		if (response.getFidoSilentResponseCode().intValue() != 1200) {
			throw new FidoAppException(
					new Error(response.getFidoSilentResponseCode(), response.getFidoSilentResponseMsg()));
		}
		if (response.getFidoResponseCode().intValue() != 1200) {
			throw new FidoAppException(new Error(response.getFidoResponseCode(), response.getFidoResponseMsg()));
		} else {
			// Store the fingerprint state on Samsung devices below API 23 and on all devices from API 23
			if ((!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Build.MANUFACTURER.toLowerCase()
					.matches(manufacturer)) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				UpdateFingerPrint updateFingerPrint = new UpdateFingerPrint(FidoSdkHolder.getContext(),
						"default_key", true);
				updateFingerPrint.process();
			}
			// The FIO key is stored only after every check has passed.
			AppPreferences.setFioKey(response.getFioId());
		}
	}
}
