/*
 * Registers each AAID of a group with an external UAF ASM, one at a time. register fills the
 * entries, then registerNext builds a RegisterAsmRequest for the entry at registerIndex and
 * launches UafAsmRegisterActivity. A success starts FinaliseRegistrationTask in the background,
 * and its result either moves on to the next AAID or delivers every entry through
 * onAuthenticatorList. handleResponse aborts: it walks the entries from index 0 through
 * registerIndex, sends a deregistration for each entry that has a keyId, and finally passes null
 * to the stored error callback. finaliseTask, registerIndex and abortIndex are the state that ties
 * these asynchronous steps together.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.dereg.DeregistrationNotifier;
import com.qualevik.fido.client.sdk.dereg.UafAsmDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.operation.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.CancellableOperation;
import com.qualevik.fido.client.sdk.operation.RegistrationOperation;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.asm.AsmPropertyStore;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.AsmVersionUtils;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsmRegistrationHandler extends
		AbstractRegistrationHandler<BaseAuthenticator> implements
		IExternalUafRegistrationCallback, IUafDeregistrationCallback {

	/**
	 * Non-null only while a finalise task is running, which is how handleResponse knows whether to
	 * cancel first.
	 */
	private FinaliseRegistrationTask finaliseTask;
	// A higher number represents a greater preference.
	private static final Map<Integer, Integer> ATTESTATION_TYPE_ORDER = new HashMap<Integer, Integer>(
			3);
	/**
	 * Set by handleResponse and used by each abort step, including a deregistration failure.
	 */
	private CancellableOperation.ErrorCallback errorCallback;
	private Gson gson = new Gson();
	private int abortIndex = 0;
	/**
	 * Indexes both getAaids() and getEntries(), and advances only after a finalise succeeds, so it
	 * also bounds how far an abort goes.
	 */
	private int registerIndex = 0;

	static {
		ATTESTATION_TYPE_ORDER.put(TagType.TAG_ATTESTATION_ECDAA.id, 1);
		ATTESTATION_TYPE_ORDER
				.put(TagType.TAG_ATTESTATION_BASIC_SURROGATE.id, 2);
		ATTESTATION_TYPE_ORDER.put(TagType.TAG_ATTESTATION_BASIC_FULL.id, 3);
	}

	public AsmRegistrationHandler() {
	}

	// Picks the supported attestation type with the highest preference:
	// basic full, then basic surrogate, then ECDAA.
	private short selectAttestationType(AsmAuthenticatorInfo info) {
		// Starts from the first listed type. For types [ECDAA, BASIC_FULL], score 3 beats 1, so
		// BASIC_FULL is returned. A type missing from the map has no score, so the comparison
		// throws, and registerNext reports that as UNEXPECTED_ERROR.
		short result = info.attestationTypes[0];
		for (int i=1; i<info.attestationTypes.length; i++) {
			Integer versionScore = ATTESTATION_TYPE_ORDER.get((int) info.attestationTypes[i]);
			Integer resultScore = ATTESTATION_TYPE_ORDER.get((int) result);
			if (versionScore > resultScore) {
				result = info.attestationTypes[i];
			}
		}
		return result;
	}

	protected Error wrapError(Error error) {
		// Attaches the authenticator of the entry at registerIndex, so the error names the
		// registration that was in progress.
		return new Error(error, this.currentAuthenticator());
	}

	@Override
	public void handleResponse(int errorCode, String message,
			CancellableOperation.ErrorCallback callback) {
		// An abort always restarts from the first entry. errorCallback gets either an error or null
		// once every entry has been handled.
		abortIndex = 0;
		errorCallback = callback;
		// A running finalise task is let finish; its onCancelled starts the abort.
		if (finaliseTask != null) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so registerIndex
			// does not advance for the entry being finalised.
			finaliseTask.cancel(false);
			return;
		}
		// Also reached when onCancelled calls back here with finaliseTask already cleared.
		abortNextRegistration();
	}

	@Override
	public void register(AuthenticatorGroup authenticatorGroup,
			RegistrationOperation registrationOperation,
			RegistrationCallback registrationCallback) {
		super.register(authenticatorGroup, registrationOperation,
				registrationCallback);
		registerNext();
	}

	protected void sendDeregistrationRequest(DeregisterAsmRequest request) {

		SdkLogger.info("Send deregistration request message to external UAF ASM: "
				+ getManager().getManagerName());

		// The request is passed to the activity as a JSON string in an intent extra.
		String requestStr = gson.toJson(request);

		SdkLogger.info("Deregistration request message: " + requestStr);

		// Set before the activity starts, so the notifier already points at this handler when the
		// activity reports.
		DeregistrationNotifier.getInstance().setCallback(this);

		final Intent intent = new Intent(SdkContext.getInstance().getContext(),
				UafAsmDeregisterActivity.class);
		intent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_ASM_REQUEST,
				requestStr);
		intent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER,
				getManager().getManagerName());
		// Required because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkContext.getInstance().getContext().startActivity(intent);
	}

	protected void sendRegistrationRequest(RegisterAsmRequest request) {

		SdkLogger.info("Send registration request message to external UAF ASM: "
				+ getManager().getManagerName());

		String requestStr = gson.toJson(request);

		SdkLogger.info("Registration request message: " + requestStr);

		// UafAsmRegisterActivity reports its result to this holder, so the holder must be set
		// before startActivity.
		RegistrationCallbackHolder.getInstance().setCallback(this);

		final Intent intent = new Intent(SdkContext.getInstance().getContext(),
				UafAsmRegisterActivity.class);
		intent.putExtra(UafAsmRegisterActivity.EXTRA_REGISTER_ASM_REQUEST,
				requestStr);
		intent.putExtra(UafAsmRegisterActivity.EXTRA_UAF_ASM_IDENTIFIER,
				getManager().getManagerName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkContext.getInstance().getContext().startActivity(intent);
	}

	@Override
	public void onUafRegistrationComplete(String message) {
		SdkLogger.info("UAF registration with external UAF ASM succeeded.");
		
		AsmPropertyStore asmPropertyStore = AsmPropertyStore.getInstance();
		
		// The raw ASM response is stored under the ASM name before finalising starts.
		asmPropertyStore.put(getManager().getManagerName(), message);

		// Finalising runs off the main thread, and its outcome returns in handleFinaliseResult.
		finaliseTask = new FinaliseRegistrationTask(message);
		finaliseTask.execute();
	}

	@Override
	public void onUafDeregistrationComplete() {
		SdkLogger.info("ASM Deregistration succeeded.");
		advanceAbort();
	}

	@Override
	public void onUafDeregistrationFailed(int errorCode, String message) {
		SdkLogger
				.error("UAF deregistration on external UAF ASMs failed. Code: "
						+ errorCode + ", Message: " + message);
		// The abort stops here: no further entries are visited, and the ASM's code and message go
		// to errorCallback.
		errorCallback.onError(new Error(errorCode, message));
	}

	@Override
	public void onUafRegistrationFailed(Error error) {

		SdkLogger.error("ASM registration failed. AAID: " + currentAaid()
				+ ", Error: [" + error + "]");

		// registerIndex is left where it is, so a later abort still covers this entry.
		getCallback().onError(wrapError(error));
	}

	protected void abortNextRegistration() {
		try {
			RegistrationRecord<BaseAuthenticator> registration = getEntries()
					.get(abortIndex);
			// An entry with no keyId has nothing to deregister and is skipped.
			if (registration.keyId == null) {
				advanceAbort();
			} else {
				AsmAuthenticatorManager manager = (AsmAuthenticatorManager) getManager();
				// getAaids is indexed with abortIndex, the same index used for the entries.
				AsmAuthenticatorInfo info = manager.findAuthenticatorInfo(getAaids()[abortIndex]);
				Version upv;
				// In client mode the version comes from the server message header; otherwise it is
				// chosen from what the ASM reports.
				if (ClientResponseParser.isClientMode()) {
					upv = getRequest().getCurrentMessage().header.upv;
				} else {
					upv = AsmVersionUtils.selectAsmVersion(info);
				}
				DeregisterIn dereg = new DeregisterIn();
				// The stored key id is UAF-encoded before it goes into the request.
				dereg.keyID = UafMessageUtils.uafEncodeKeyId(registration.keyId);
				dereg.appID = getRequest().origin;
				DeregisterAsmRequest deregisterRequest = (DeregisterAsmRequest) AsmRequestFactory.createDeregisterRequest(
						info.authenticatorIndex, upv, dereg).getRequest();
				sendDeregistrationRequest(deregisterRequest);
			}
		} catch (UafProcessingException e) {
			SdkLogger.error("Abort failed. Error: [" + e.getError() + "]");
			errorCallback.onError(e.getError());
		} catch (Throwable t) {
			SdkLogger.error("Exception thrown while aborting registration");
			SdkLogger.error(SdkLogger.getStackTrace(t));
			errorCallback.onError(Error.UNEXPECTED_ERROR);
		}
	}

	protected void advanceAbort() {
		abortIndex++;
		// The entry at registerIndex is included when it exists. With registerIndex 2, entries 0, 1
		// and 2 are visited before onError(null) signals completion.
		if (abortIndex <= registerIndex && abortIndex < getEntries().size()) {
			abortNextRegistration();
		} else {
			SdkLogger.info("ASM Abort Completed.");
			// A null error tells the caller that the abort finished without a failure.
			errorCallback.onError(null);
		}
	}

	protected void registerNext() {

		try {

			AsmAuthenticatorInfo info = currentAuthenticatorInfo();
			Version upv;
			if (ClientResponseParser.isClientMode()) {
				upv = getRequest().getCurrentMessage().header.upv;
			} else {
				upv = AsmVersionUtils.selectAsmVersion(info);
			}
			// if there is no acceptable UPV, continuing makes no sense
			if (upv == null) {
				throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
			}
			RegisterIn registerIn = new RegisterIn();
			registerIn.appID = getRequest().origin;
			// The username and final challenge come from the operation that register stored, so
			// registerNext must run after super.register.
			registerIn.username = getRequest().getCurrentMessage().username;
			registerIn.finalChallenge = getRequest().finalChallenge;
			registerIn.attestationType = selectAttestationType(info);
			RegisterAsmRequest registerRequest = (RegisterAsmRequest) AsmRequestFactory
					.createRegisterRequest(info.authenticatorIndex, upv,
							registerIn).getRequest();
			// Nothing more happens here: the next step is driven by the activity's result.
			sendRegistrationRequest(registerRequest);
		} catch (UafProcessingException e) {
			SdkLogger.error("ASM register failed. Error: [" + e.getError()
					+ "]");
			getCallback().onError(e.getError());
		} catch (Throwable t) {
			SdkLogger
					.error("Exception thrown while performing ASM registration");
			SdkLogger.error(SdkLogger.getStackTrace(t));
			getCallback().onError(Error.UNEXPECTED_ERROR);
		}

	}

	protected RegistrationRecord<BaseAuthenticator> currentEntry() {

		// Uses the same registerIndex as currentAaid, so an entry and its AAID always correspond.
		return getEntries().get(registerIndex);
	}

	protected String currentAaid() {

		return getAaids()[registerIndex];
	}

	protected AsmAuthenticatorInfo currentAuthenticatorInfo() {

		AsmAuthenticatorManager manager = (AsmAuthenticatorManager) getManager();

		return manager.findAuthenticatorInfo(currentAaid());
	}

	protected Authenticator currentAuthenticator() {

		return currentEntry().registeredAuthenticator.getAuthenticator()
				.getAuthenticator();
	}

	protected class FinaliseRegistrationTask extends
			AsyncTask<Void, Void, Error> {

		/**
		 * The raw JSON returned by the ASM, parsed only in the background.
		 */
		private String responseJson;

		FinaliseRegistrationTask(String responseJson) {

			this.responseJson = responseJson;
		}

		@Override
		protected Error doInBackground(Void... params) {

			return runFinalise(params);
		}

		@Override
		protected void onCancelled() {

			// Clearing the task first lets handleResponse go straight to the abort instead of
			// cancelling again; the errorCallback passed is the one stored by the call that
			// cancelled.
			finaliseTask = null;
			handleResponse(0, null, errorCallback);
		}

		@Override
		protected void onPostExecute(final Error outcome) {

	        handleFinaliseResult(outcome);
		}

		protected Error runFinalise(Void... params) {

			Error outcome = Error.NO_ERROR;

			try {

				finaliseRegistration();

			} catch (UafProcessingException e) {
				
				SdkLogger.error("Finalise registration failed. Error: ["
						+ e.getError() + "]");

				outcome = e.getError();

			} catch (Throwable t) {

				SdkLogger
						.error("Exception thrown during finalise registration.");
				SdkLogger.error(SdkLogger.getStackTrace(t));

				outcome = Error.UNEXPECTED_ERROR;
			}

			return outcome;
		}

		protected void finaliseRegistration() throws SecurityFactoryException,
				IOException, InvalidKeyException, NoSuchAlgorithmException,
				SignatureException, UnrecoverableKeyException,
				CertificateException, InvalidKeySpecException {

			// Gson maps the ASM's JSON onto RegisterAsmResponse, which the finaliser then applies
			// to the current entry.
			RegisterAsmResponse response = gson.fromJson(responseJson,
					RegisterAsmResponse.class);

			RegistrationFinaliser finaliser = new AsmRegistrationFinaliser(
					response);

			List sendEntries = new ArrayList<>(1);

			sendEntries.add(currentEntry());

			finaliser.finaliseRegistrations(sendEntries);
		}

		protected void handleFinaliseResult(Error outcome) {

			finaliseTask = null;

			SdkLogger.info("Finalise Registration post execute");

			if (outcome.getCode() == 0) {

				// With two AAIDs, the first success moves registerIndex from 0 to 1 and registers
				// again; the second moves it to 2, equal to the length, so the entry list is
				// delivered.
				registerIndex++;

				if (registerIndex < getAaids().length) {

					registerNext();

				} else {

					// Every entry goes out with the request's retryCount once the last AAID is
					// finalised.
					getCallback().onAuthenticatorList(
							getRequest().retryCount,
							new AuthenticatorList<RegistrationRecord>(
									(List) getEntries()));
				}

			} else {

				// registerIndex is not advanced on failure, so an abort still includes this entry.
				SdkLogger.error("Finalise registration error. AAID: "
						+ currentAaid() + "Error: [" + outcome + "]");

				getCallback().onError(wrapError(outcome));
			}

		}

	}

}
