/*
 * Runs the soft-token registration screen. Once the FIDO SDK reports that it has initialised,
 * onUafInitialiseComplete decodes the Base64 response passed in the intent and checks which
 * authenticators the server's FIDO registration request matches. It then clears stored passcode
 * and fingerprint material for the kinds that can still be used and settles the auth type. Next it
 * either shows a consent dialog or goes straight to startRegistration, which adds a generated RSA
 * public key to the FIDO request as an extension and hands it to RegistrationRequestTask. The task
 * reports back through onSuccess or onError, and each of these sets the activity result and
 * finishes. regRequestResponse, authType and tcUrl are filled in by the init callback, so that
 * callback must run before registration or the terms dialog.
 */
package com.telletro.boc.sotp.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.brilalix.com.R;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegResponse;
import com.telletro.boc.sotp.passcode.FingerprintCapture;
import com.telletro.boc.sotp.task.RegistrationRequestTask;
import com.telletro.boc.sotp.util.ExtensionJson;
import com.telletro.boc.sotp.util.FingerprintHelper;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.util.LocaleUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class RegistrationActivity extends AppCompatActivity implements IUafInitialiseCallback, IOperationErrorCallback,
		RegistrationRequestTask.IRegistrationRequestSuccess {
	/**
	 * Intent extra keys read by startRegistration and onUafInitialiseComplete; the reg-request
	 * value is expected as URL-safe Base64 JSON.
	 */
	public static final String EXTRA_IN_CIN = "cin";
	public static final String EXTRA_IN_CHANNEL = "channel";
	public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken";
	public static final String EXTRA_IN_APPID = "appId";
	public static final String EXTRA_IN_REG_REQUEST_RESPONSE = "fioRequestResponse";

	/**
	 * Static so other code can read it through getPcdUrl after onUafInitialiseComplete sets it
	 * from the decoded response.
	 */
	private static String pcdUrl;

	/**
	 * Compared against "B", "P" and "F". It is null when no response was decoded, and the else
	 * branch of onUafInitialiseComplete then turns it into "P".
	 */
	private String authType;
	private String tcUrl;

	private Dialog termsDialog;
	private Dialog regDialog;

	private JsonMapper serializer = new JsonMapper();

	/**
	 * Decoded server response. It is set to null when decoding or key injection fails, and
	 * RegistrationRequestTask then receives null.
	 */
	private SoftTokenRegRequestResponse regRequestResponse;

	/**
	 * Created only on the manufacturer and API-level branch in onUafInitialiseComplete, so onPause
	 * null-checks it.
	 */
	private FingerprintHelper fingerprintHelper;

	/**
	 * Returns the member under key, or null when the element is null, is not an object or lacks
	 * the key, so callers can chain lookups without type checks.
	 */
	private JsonElement getJsonChild(JsonElement json, String key) {
		if (json != null && json.isJsonObject()) {
			JsonObject map = json.getAsJsonObject();
			if (map.has(key)) {
				return map.get(key);
			}
		}
		return null;
	}

	@SuppressWarnings("ConstantConditions")
	private void startRegistration(String authType) {
		// getExtras() is assumed non-null here; each value falls back to null when its key is
		// absent.
		String cin = getIntent().getExtras().getString(EXTRA_IN_CIN, null);
		String channel = getIntent().getExtras().getString(EXTRA_IN_CHANNEL, null);
		String deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
		String appId = getIntent().getExtras().getString(EXTRA_IN_APPID, null);

		// inject PublicKey to FIDO request
		if (regRequestResponse != null) {
			try {
				String fidoRequest = regRequestResponse.getFidoRegistrationRequest();
				// Two key pairs are created under fixed aliases, but only the first pair's public
				// key goes into the request; the boolean argument is passed through to
				// KeyStoreHelper.
				KeyPair otKey = KeyStoreHelper.generateKeyPair("OT_RSA_KEY", true);
				KeyPair potKey = KeyStoreHelper.generateKeyPair("POTP_RSA_KEY", false);
				// A null pair ends the flow with an error result rather than sending a request
				// without the key.
				if (otKey == null || potKey == null) {
					onError(Error.CANNOT_GENERATE_RSA_KEYPAIR);
					return;
				}
				PublicKey publicKey = otKey.getPublic();
				if (publicKey != null) {
					// Keeps only the bit-string payload of the X.509 SubjectPublicKeyInfo,
					// dropping the algorithm identifier, and encodes it as URL-safe Base64 without
					// line breaks before adding it as the publicKey extension.
					byte[] publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
					fidoRequest = ExtensionJson.injectExtension(fidoRequest, "publicKey", new String(Base64.encode(publicKeyInfo, Base64.NO_WRAP | Base64.URL_SAFE)));
					regRequestResponse.setFidoRegistrationRequest(fidoRequest);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				// Any failure in key generation or injection drops the whole response, so the task
				// is started with null rather than with a request that lacks the key.
				regRequestResponse = null;
			}
		}

		// The task receives the extras plus the chosen auth type and calls back this activity's
		// onError or onSuccess.
		RegistrationRequestTask requestTask = new RegistrationRequestTask(cin, channel, deviceToken, appId, authType);
		requestTask.setOnError(this);
		requestTask.setOnSuccess(this);
		requestTask.process(regRequestResponse);
	}

	/**
	 * Walks the policy's disallowed entries and takes the first aaid and first keyID of each. For
	 * aaid D409#0101 or D409#0102, if the SDK says it is registered for this fio ID and app ID,
	 * and the stored fio key or native aaid is blank, both values are saved to AppPreferences.
	 * Entries with missing, empty or non-primitive values are skipped.
	 */
	private void deregisterDisallowed(String appId, JsonElement policy) {
		if (policy == null) {
			return;
		}

		try {
			JsonElement disallowed = getJsonChild(policy, "disallowed");
			if (disallowed != null && disallowed.isJsonArray()) {
				JsonArray disallows = disallowed.getAsJsonArray();
				for (JsonElement disallow : disallows) {
					JsonElement aaids = getJsonChild(disallow, "aaid");
					JsonElement keyIds = getJsonChild(disallow, "keyIDs");
					// getAsJsonArray throws if aaid or keyIDs is not an array; the outer catch
					// then ends the whole walk, not just this entry.
					if (keyIds == null || aaids == null || aaids.getAsJsonArray().size() <= 0) {
						continue;
					}
					JsonElement uaf = aaids.getAsJsonArray().get(0);
					if (!uaf.isJsonPrimitive()) {
						continue;
					}
					String aaid = uaf.getAsString();
					if (!"D409#0101".equals(aaid) && !"D409#0102".equals(aaid)) {
						continue;
					}
					if (keyIds.getAsJsonArray().size() <= 0) {
						continue;
					}
					uaf = keyIds.getAsJsonArray().get(0);
					if (!uaf.isJsonPrimitive()) {
						continue;
					}
					String keyId = uaf.getAsString();
					if (AppPreferences.isBlank(keyId)) {
						continue;
					}
					// An SDK error for one entry is ignored, and the loop moves on to the next
					// entry.
					try {
						boolean registered = FidoSdkHolder.getFidoSdk().isRegistered(aaid, regRequestResponse.getFioId(), appId);
						if (registered && (AppPreferences.isBlank(AppPreferences.getFioKey()) || AppPreferences.isBlank(AppPreferences.getNativeAaid()))) {
							AppPreferences.setKeyId(keyId);
							AppPreferences.setNativeAaid(aaid);
						}
					} catch (UafProcessingException e) {
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * True when the SDK recognises either local aaid; onUafInitialiseComplete uses this to decide
	 * whether type "B" shows the consent dialog.
	 */
	private boolean hasLocalAuthenticator() {
		String[] aaids = {"D409#0102", "D409#0101"};

		for (String aaid : aaids) {
			if (isSdkAuthenticator(aaid)) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("MissingPermission")
	private boolean isFingerprintAvailable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager != null) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
					if (fingerprintManager.isHardwareDetected()) {
						return fingerprintManager.hasEnrolledFingerprints();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Asks the SDK which authenticators match the request, using the app ID from the first entry's
	 * header. Every unregistered D409#0301 and D409#0302 match is added, and of D409#0101/0102
	 * only the last one seen is appended at the end. Example: SDK returns 0301 unregistered, 0101
	 * unregistered, 0102 registered, giving ["D409#0301", "D409#0101"]. With no local match, the
	 * policy goes to deregisterDisallowed instead.
	 */
	private String[] getMatchingAaids(String registrationRequest) {
		List<String> matching = new ArrayList<>();
		String localAaid = null;

		try {
			JsonParser jsonParser = new JsonParser();
			JsonElement json = jsonParser.parse(registrationRequest);
			// A non-array or empty request yields an empty array, and an exception returns
			// whatever was collected up to that point.
			if (json.isJsonArray() && json.getAsJsonArray().size() > 0) {
				JsonElement header = getJsonChild(json.getAsJsonArray().get(0), "header");
				String currentAppId = null;
				if (header != null) {
					JsonElement appId = getJsonChild(header, "appID");
					if (appId != null && appId.isJsonPrimitive()) {
						currentAppId = appId.getAsString();
					}
				}

				JsonElement policy = getJsonChild(json.getAsJsonArray().get(0), "policy");
				// The SDK reads the policy from the registration request itself. The appID comes
				// from the first array entry's header.
				AuthenticatorReg[] customAAID = FidoSdkHolder.getFidoSdk().getMatchingAuthenticatorList(registrationRequest, regRequestResponse.getFioId(), currentAppId);
				if (customAAID != null) {
					for (AuthenticatorReg authenticator : customAAID) {
						if (authenticator != null) {
							String aaid = authenticator.getAaid();
							// Registered authenticators are skipped, so only those still needing
							// registration count.
							if (aaid == null || authenticator.isRegistered()) {
								continue;
							}

							if ("D409#0301".equals(aaid) || "D409#0302".equals(aaid)) {
								matching.add(aaid);
							} else if ("D409#0101".equals(aaid) || "D409#0102".equals(aaid)) {
								localAaid = aaid;
							}
						}
					}
				}
				if (localAaid == null) {
					deregisterDisallowed(currentAppId, policy);
				} else {
					matching.add(localAaid);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return matching.toArray(new String[matching.size()]);
	}

	/**
	 * Removes the two stored passcode entries from the SDK secure storage opened for a fixed
	 * identifier; failures are only logged.
	 */
	private void registerPasscodeAuthenticators() {
		try {
			SecureStorage ss = StorageUtils.openStorageFor(RegistrationActivity.this, "f152a4f9-20c0-48e5-83a8-4b844317e99c");
			ss.remove("daon.passcode");
			ss.remove("daon.passcode2");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Maps an SDK processing error to false, so callers treat it as no such authenticator.
	 */
	private boolean isSdkAuthenticator(String aaid) {
		try {
			return FidoSdkHolder.getFidoSdk().isSdkAuthenticator(aaid);
		} catch (UafProcessingException exception) {
			return false;
		}
	}

	/**
	 * Removes the EC key under its fixed alias and then the SDK fingerprint authenticator's auth
	 * key. An IOException on the second removal is ignored, and any other failure is only logged.
	 */
	private void registerFingerprintAuthenticator() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("key.property.algorithm", KeyProperties.KEY_ALGORITHM_EC);
			KeyStoreManager keyStore = SecureStorageFactory.createKeyStore(RegistrationActivity.this, bundle);
			keyStore.removeKey("daon.fingerprint");
			try {
				keyStore.removeKey(com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(RegistrationActivity.this));
			} catch (IOException e) {
			}
		} catch (SecurityFactoryException exeption) {
			exeption.printStackTrace();
		} catch (Exception exeption) {
			exeption.printStackTrace();
		}
	}

	@Override
	public void attachBaseContext(Context base) {
		String lc = AppPreferences.getLocale(base);
		super.attachBaseContext(LocaleUtil.setAppLocale(base, lc));
	}

	public static String getPcdUrl() {
		return pcdUrl;
	}

	public static void setPcdUrl(String pcdUrl) {
		RegistrationActivity.pcdUrl = pcdUrl;
	}

	/**
	 * Click handler that shows the terms page from tcUrl in a dimmed WebView dialog at full width
	 * and 80% of screen height; for example, a 1600 px tall screen gives 1280 px.
	 */
	public void info(View view) {
		termsDialog = new Dialog(this);
		termsDialog.setContentView(R.layout.tlk_reg_terms_and_conditions);
		WebView webView = termsDialog.findViewById(R.id.terms_and_condition);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(tcUrl);

		ImageView close = termsDialog.findViewById(R.id.closeBtn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				termsDialog.dismiss();
			}
		});
		termsDialog.setCanceledOnTouchOutside(false);
		termsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		termsDialog.getWindow().setDimAmount(0.7f);
		termsDialog.show();

		// The size attributes are copied and overridden after show, so they apply to the window
		// that is already shown.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(termsDialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = (int) (displayMetrics.heightPixels * 0.8f);
		params.gravity = Gravity.CENTER;
		termsDialog.getWindow().setAttributes(params);
	}

	@Override
	public void onBackPressed() {
		//do nothing
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static assignment that tells FingerprintCapture which activity class hosts it, made
		// before SDK initialisation starts.
		FingerprintCapture.hostActivity = getClass();
		// The flow continues in onUafInitialiseComplete or onUafInitialiseFailed, which this
		// activity receives as the callback.
		FidoSdkHolder.initialise(this, this);
	}

	@Override
	public void onError(Error error) {
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(error.getCode(), intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (fingerprintHelper != null) {
			fingerprintHelper.stopListening();
		}
	}

	@Override
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public void onSuccess(SoftTokenRegResponse otpResponse, String currentAuthType) {
		Intent intent = new Intent();
		intent.putExtra("authType", currentAuthType);

		String jsonResponse = serializer.toJson(otpResponse);
		try {
			byte[] bytes = jsonResponse.getBytes("UTF-8");
			intent.putExtra("response", Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onUafInitialiseComplete() {
		// A blank or undecodable extra leaves regRequestResponse null, and the flow then falls
		// through to passcode registration.
		String fioRequestResponse = getIntent().getExtras().getString(EXTRA_IN_REG_REQUEST_RESPONSE, null);
		regRequestResponse = null;
		if (!AppPreferences.isBlank(fioRequestResponse)) {
			try {
				fioRequestResponse = new String(Base64.decode(fioRequestResponse, Base64.URL_SAFE));
				regRequestResponse = serializer.fromJson(fioRequestResponse, SoftTokenRegRequestResponse.class);
			} catch (Exception exception) {
				exception.printStackTrace();
				regRequestResponse = null;
			}
		}

		// forceBio: no passcode authenticator is available; forcePasscode: no biometric authenticator is available
		boolean forceBio = false;
		boolean forcePasscode = false;
		if (regRequestResponse != null) {
			// Only for an existing registration with a FIDO request are both flags raised and then
			// cleared by matches: D409#0301/0302 clears forcePasscode, and any other aaid clears
			// forceBio. Example: aaids ["D409#0301"] leaves forceBio true, so type "B" or "F" ends
			// with AUTHENTICATOR_NOT_FOUND.
			if (!regRequestResponse.isNewRegInd() && regRequestResponse.getFidoRegistrationRequest() != null) {
				String[] aaids = getMatchingAaids(regRequestResponse.getFidoRegistrationRequest());
				forceBio = true;
				forcePasscode = true;
				if (aaids != null) {
					for (String aaid : aaids) {
						if (aaid != null) {
							if ("D409#0301".equals(aaid) || "D409#0302".equals(aaid)) {
								forcePasscode = false;
							} else {
								forceBio = false;
							}
						}
					}
				}
			}

			authType = regRequestResponse.getAuthType();
			tcUrl = regRequestResponse.getTcUrl();
			RegistrationActivity.setPcdUrl(regRequestResponse.getPcdUrl());
		}

		// Type "B" fails on either flag, "F" only on forceBio, and "P" only on forcePasscode.
		if ((forceBio && ("B".equals(authType) || "F".equals(authType))) || (forcePasscode && ("B".equals(authType) || "P".equals(authType)))) {
			onError(Error.AUTHENTICATOR_NOT_FOUND);
			return;
		}

		// Stored material is cleared only for kinds that still have a matching authenticator.
		if (!forcePasscode) {
			registerPasscodeAuthenticators();
		}
		if (!forceBio) {
			registerFingerprintAuthenticator();
			// On that manufacturer below API 28, a FingerprintHelper starts listening at once and
			// is stopped in onPause.
			if (Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT < 28) {
				fingerprintHelper = new FingerprintHelper(this);
				fingerprintHelper.startListening();
			}
		}

		// Type "B" with a local SDK authenticator asks the user first. Otherwise any type other
		// than "F" (case-insensitive), null included, becomes "P".
		if ("B".equals(authType) && hasLocalAuthenticator()) {
			regDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			regDialog.setContentView(R.layout.tlk_reg);
			Button btn = regDialog.findViewById(R.id.regLaterBtn);
			Button btn2 = regDialog.findViewById(R.id.agreeToRegBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "Register later" falls back to passcode registration, so onSuccess reports
					// "P".
					if (authType.equals("B")) {
						regDialog.dismiss();
						authType = "P";
						startRegistration(authType);
					}
				}
			});

			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					regDialog.dismiss();
					startRegistration(authType);
				}
			});

			Toolbar toolbar = regDialog.findViewById(R.id.toolbar);
			toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);
			// The toolbar back arrow is the only way out of this dialog other than the two
			// buttons, and it reports USER_CANCEL_REGISTRATION.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					regDialog.dismiss();
					onError(Error.USER_CANCEL_REGISTRATION);
				}
			});

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(regDialog.getWindow().getAttributes());
			// Clears FLAG_FULLSCREEN from the fullscreen theme's window attributes.
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			regDialog.getWindow().setAttributes(params);
			// The dialog is not cancelable, so back presses and outside touches do not close it.
			regDialog.setCancelable(false);
			regDialog.setCanceledOnTouchOutside(false);

			regDialog.show();
		} else {
			if (!"F".equalsIgnoreCase(authType)) {
				authType = "P";
			}
			startRegistration(authType);
		}
	}

	@Override
	public void onUafInitialiseFailed(int errorCode, String errorMessage) {
		onError(Error.SDK_NOT_INITIALIZE);
	}
}
