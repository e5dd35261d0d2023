package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualevik.resources.R;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Every path ends by passing a bundle, or null, to the stored callback.
 */
public class SafetyNetHandler implements ExtensionCallback {

	private ProtocolOperation request;
	ConfigStore settings;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private SafetyNetConnectionCallbacks connectionCallbacks = new SafetyNetConnectionCallbacks();
    /**
     * Set by handleRequest; connection callbacks report to the most recent one.
     */
    private ResultCallback callback;
    /**
     * True while handleRequest waits for the connection it started; only then do connection events report.
     */
    private boolean awaitingConnection;

	/**
	 * Inner class to track SafetyNet Attestation API connection.
	 */
	private class SafetyNetConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnected(@Nullable Bundle bundle) {

			// Connection events call attestIfConnected only while a request awaits this connection; attestIfConnected
			// reports a result whether or not the client is now connected.
			SdkLogger.info("SafetyNet API Connected.");
			if (awaitingConnection) {
				awaitingConnection = false;
				attestIfConnected();
			}
		}

		@Override
		public void onConnectionSuspended(int i) {

			SdkLogger.info("SafetyNet API Connection Suspended: " + i);
			if (awaitingConnection) {
				attestIfConnected();
			}
		}

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

			SdkLogger.error("SafetyNet API Connection Failed. Code: " + connectionResult.getErrorCode() + ", Message: " + connectionResult.getErrorMessage());
			if (awaitingConnection) {
				awaitingConnection = false;
				attestIfConnected();
			}
		}
	}

	/**
	 * Inner class to hold the SafetyNet nonce. Serialized with the JSON keys "b" and "c".
	 */
	private class SafetyNetNonce {

		@SerializedName("b")
		private String hashAlgorithm = "S256";
		@SerializedName("c")
		private String challengeHash;

		public SafetyNetNonce(String nonce)
		{
			byte[] finalChallengeHash = null;

            try {
    			// getBytes uses the platform default charset, which is UTF-8 on Android.
    			finalChallengeHash = CryptoUtils.computeSha256((short) 1, nonce.getBytes());
            } catch(Exception e) {

                SdkLogger.error("Failed to generate final challenge hash for SafetyNet nonce.");
                // This unchecked exception passes out of buildNonce and is caught in
                // requestAttestation, which reports "e".
                throw new RuntimeException("Failed to generated final challenge hash for SafetyNet nonce.", e);
            }

            // A 32-byte SHA-256 digest encodes to 44 characters ending in one '='.
            this.challengeHash = UafMessageUtils.encodeBase64URLSafeStringWithPadding(finalChallengeHash);
		}
	}

	/**
	 * Constructor.
	 */
	public SafetyNetHandler() {

		settings = SdkFacade.getDelegate();
	}

	/**
	 * Requests an attestation if the Google API client is connected, otherwise
	 * reports the result "p".
	 */
	private void attestIfConnected() {

		GoogleApiClient client = SdkContext.getInstance().getGoogleClient();

		// With no client, "p" is reported and no connection is attempted.
		if( client == null ) {

			Bundle resultExtras = new Bundle();
			resultExtras.putString("fido.uaf.safetynet", "p");
			callback.onResult(resultExtras);
            return;
		}

		// The connection is started, but "p" is reported at once; this request does not wait for
		// it.
		if (!client.isConnected()) {
            Bundle resultExtras = new Bundle();
            resultExtras.putString("fido.uaf.safetynet", "p");
			// Connect now.
			client.connect();
			callback.onResult(resultExtras);
            return;
		} else {
		    // The operation's requestId is used as the nonce challenge.
		    requestAttestation(request.requestId, client);
		}
	}

	/**
	 * Call to request SafetyNet attestation response.
	 * @param nonce the challenge the SafetyNet nonce is built from.
	 * @param client the connected Google API client.
	 */
	private void requestAttestation(String nonce, GoogleApiClient client) {

		final Bundle result = new Bundle();

		try {
            // The success and failure listeners each fill the same bundle and call back. An
            // exception thrown while building the request reports "e" instead.
            SafetyNet.getClient(SdkContext.getInstance().getContext()).attest(buildNonce(nonce), SdkContext.getInstance().getContext().getString(R.string.google_api_key))
                    // Raw listener; the result is cast to an AttestationResponse.
                    .addOnSuccessListener(new OnSuccessListener() {

                        @Override
                        public void onSuccess(Object response) {
                            SafetyNetApi.AttestationResponse attestationResponse = (SafetyNetApi.AttestationResponse) response;
                            result.putString("fido.uaf.safetynet", attestationResponse.getJwsResult());
                            callback.onResult(result);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            result.putString("fido.uaf.safetynet", "a");
                            callback.onResult(result);
                        }
                    });

		} catch (Exception e) {
			result.putString("fido.uaf.safetynet", "e");
			callback.onResult(result);
		}
	}

	/**
	 * Builds the SafetyNet nonce object.
	 * @param challenge the challenge to hash into the nonce.
	 * @return the JSON encoded nonce bytes.
	 */
	private byte[] buildNonce(String challenge) {

        SafetyNetNonce safetyNetNonce = new SafetyNetNonce(challenge);
        String safetyNetNonceString = gson.toJson(safetyNetNonce);
		return safetyNetNonceString.getBytes();
	}

	/**
	 * Processes the SafetyNet extension if it is configured.
	 * @param protocolOperation the current operation.
	 * @param callback receives the result bundle, or null if SafetyNet is not configured.
	 */
	@Override
	public void handleRequest(ProtocolOperation protocolOperation, ResultCallback callback) {

		this.request = protocolOperation;
		this.callback = callback;

		// Skipped with a null result when the setting is absent or has an override.
		if ((settings.getStringOrDefault("fido.uaf.safetynet", (String) null) == null) || (settings.hasOverride("fido.uaf.safetynet"))) {
			callback.onResult(null);
            return;
		} else {
			int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SdkContext.getInstance().getContext());

			if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
				// Play Services APK available:
				if (!SdkContext.getInstance().isConnected()) {
                    // The result arrives later, through the connection callbacks and attestIfConnected.
                    awaitingConnection = true;
                    SdkContext.getInstance().connectGoogleClient(connectionCallbacks, connectionCallbacks);
				} else {
				    // Request an attestation.
	                attestIfConnected();
				}
			} else {
				// Play Services APK not available on phone:
				SdkLogger.info("Google API not available. Result of isGooglePlayServicesAvailable: " + googlePlayServicesAvailable);

				// Without Play Services the result is "p", the same as a missing client.
				Bundle resultExtras = new Bundle();
				resultExtras.putString("fido.uaf.safetynet", "p");
				callback.onResult(resultExtras);
			}
		}
	}
}
