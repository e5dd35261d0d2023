package com.qualevik.sdk.fingerprint;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualevik.sdk.biometric.base.AuthListener;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;
import com.qualevik.sdk.biometric.base.BiometricAuthenticatorFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.device.DeviceRegistry;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/**
 * FingerprintAuthenticator authenticates with the device fingerprint, either through
 * its own dialog or through the system prompt.
 */
public class FingerprintAuthenticator extends KeyPairManager {
	/**
	 * Message kinds for callbackHandler. Errors carry the code in arg2 and the text in obj;
	 * failures carry the count in obj.
	 */
	private static final int MSG_ERROR   = 1;
	private static final int MSG_FAILURE = 2;
	private static final int MSG_HELP    = 3;
	/**
	 * Used to find and remove an earlier dialog before the new one is shown.
	 */
	private static final String FRAGMENT_TAG = "ixa.dialog.fingerprint";

	/**
	 * Keys in promptBundle, which is passed only on the system-prompt path.
	 */
	private static final String TITLE_KEY = "title";
	private static final String SUBTITLE_KEY = "subtitle";
	private static final String DESCRIPTION_KEY = "description";

	/**
	 * Static, so results from the dialog reach the callback of the latest signWithCallback call.
	 * Until the first call, every send is dropped.
	 */
	private static Handler callbackHandler;

	private FingerprintDialog  dialog      = null;
	private int                containerId = 0;
	private Bundle promptBundle = new Bundle();

	/**
	 * Instantiates a new fingerprint authenticator.
	 *
	 * @param context
	 *            The context of the application.
	 * @param keyName
	 *            The name of the key.
	 * @param sdkTag
	 *            The SDK tag.
	 */
	public FingerprintAuthenticator(Activity context, String keyName, String sdkTag) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
		// When isSamsung is false, bit 4 is always added to the options; the other constructors do
		// the same.
		this(context, keyName, sdkTag, isSamsung(context) ? 0 : 4);
	}

	/**
	 * Instantiates a new fingerprint authenticator with custom options.
	 *
	 * @param context
	 *            The context of the application.
	 * @param keyName
	 *            The name of the key.
	 * @param sdkTag
	 *            The SDK tag.
	 * @param options
	 *            The options flag that specifies some parameters used by the authenticator
	 */
	public FingerprintAuthenticator(Activity context, String keyName, String sdkTag, int options) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
		super(context, keyName, sdkTag, isSamsung(context) ? options : (options | 4));
		this.setDialog(new FingerprintDialog());
	}
	/**
	 * Instantiates a new fingerprint authenticator with custom options and additional input.
	 *
	 * @param context
	 *            The context of the application.
	 * @param keyName
	 *            The name of the key.
	 * @param sdkTag
	 *            The SDK tag.
	 * @param options
	 *            The options flag that specifies some parameters used by the authenticator
	 * @param input
	 *            Additional input for the authenticator.
	 */
	public FingerprintAuthenticator(Activity context, String keyName, String sdkTag, int options, Bundle input) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
		super(context, keyName, sdkTag, isSamsung(context) ? options : (options | 4), input);
		this.setDialog(new FingerprintDialog());
	}

	// Delivers the messages posted by the dialog or the system prompt to the callback.
	class MessageCallback implements Handler.Callback {
		AuthCallback callback;

		public MessageCallback(AuthCallback callback) {
			this.callback = callback;
		}

		@Override
		public boolean handleMessage(Message message) {
			// Help messages are consumed and ignored. Unknown kinds return false, so
			// Handler.handleMessage still runs for them.
			switch (message.what) {
				case MSG_ERROR:
					handleResult(this.callback, message.arg2, (CharSequence)message.obj);
					break;
				case MSG_FAILURE:
					// Failure counts reach the callback through onError.
					this.callback.onError((Integer) message.obj);
					break;
				case MSG_HELP:
					break;
				default:
					return false;
			}

			return true;
		}

	}

	/**
	 * Messages are dropped while no callback is registered.
	 */
	public static void sendError(int error, CharSequence msg) {
		if (callbackHandler == null) return;
		Message message = callbackHandler.obtainMessage(MSG_ERROR, 0, error, msg);
		if (message != null) {
			message.sendToTarget();
		}
	}

	// A zero result continues with the signing of the base class.
	private void handleResult(AuthCallback handler, int result, CharSequence message) {
		if (result == 0) {
			// Calls super directly, which skips this class's override and its early return while
			// the dialog is still marked as authenticating.
			super.signWithCallback(handler);
		} else {
			handler.onStatus(result);
		}
	}


	/**
	 * Checks whether the authenticator is supported by the SDK.
	 * @param context The context of the application.
	 * @param authenticatorFlags Pass the authenticator flags
	 * @return True if supported, false otherwise.
	 */
	public static boolean isAvailable(Context context, int authenticatorFlags) {
		// Each call builds a new authenticator from the factory; null means unsupported.
		BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(context, authenticatorFlags);
		return authenticator != null && authenticator.isAvailable();
	}

	public static String getVendor(Context context) {
		BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(context, 0);
		// Uses a flag-0 authenticator, and returns "NA" when none exists.
		return authenticator != null ? authenticator.getMethodName() : "NA" ;
	}

	public static void sendFailure(int failureCount) {
		if (callbackHandler == null) return;
		Message message = callbackHandler.obtainMessage(MSG_FAILURE, failureCount);
		if (message != null) {
			message.sendToTarget();
		}
	}

	public static void sendHelp(int code, CharSequence help) {
		if (callbackHandler == null) return;
		Message message = callbackHandler.obtainMessage(MSG_HELP, 0, code, help);
		if (message != null) {
			message.sendToTarget();
		}
	}

	/**
	 * When true, the system prompt is used and this class's dialog is never shown.
	 */
	private boolean hasFingerprintSupport(BiometricAuthenticator authenticator) {
		return (authenticator.isBiometricPrompt() || DeviceRegistry.usesSystemUi());
	}

	/**
	 * Checks whether the device is enrolled with fingerprints.
	 * @param context The context of the application.
	 * @return true if enrolled, false otherwise.
	 */
	public static boolean isEnrolled(Context context) {
		return hasEnrolledFingerprints(context);
	}
	
	/**
	 * Checks whether the device is enrolled with fingerprints.
	 * @param context The context of the application.
	 * @return true if enrolled, false otherwise.
	 */
	public static boolean hasEnrolledFingerprints(Context context){
		BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(context, 0);
		return authenticator != null && authenticator.hasEnrolled();
	}

	private static boolean isSamsung(Context context) {
		return "samsung".equals(FingerprintAuthenticator.getVendor(context));
	}

	/**
	 * An earlier fragment with the same tag is removed in its own transaction before show() adds
	 * the dialog again. The same dialog instance is reused, so its arguments and signature are
	 * overwritten each time.
	 */
	private void showDialogFragment() {
		if (this.context instanceof Activity) {
			Activity activity = (Activity)this.context;
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			Fragment previous = activity.getFragmentManager().findFragmentByTag(FingerprintAuthenticator.FRAGMENT_TAG);
			if(previous != null) transaction.remove(previous);
			transaction.commit();

			if (this.dialog != null) {
				Bundle args = new Bundle();
				args.putInt(FingerprintDialog.OPTIONS_KEY, this.getFlags());
				args.putBoolean(FingerprintDialog.FRAGMENT_KEY, true);
				this.dialog.setSignature(this.signature);
				this.dialog.setArguments(args);
				this.dialog.show(activity.getFragmentManager(), FRAGMENT_TAG);
			}
		} else {
			// Without an Activity nothing is shown, and the callback receives 1011.
			sendError(1011, this.getResourceString(R.string.error_activity_required));
		}
	}

	/**
	 * Places the dialog in containerId. FRAGMENT_KEY is not set, so the dialog reads it as false.
	 */
	private void replaceDialogFragment() {
		if (this.context instanceof Activity) {
			Activity activity = (Activity)this.context;
			if (this.dialog != null) {
				this.dialog.setSignature(this.signature);
				FragmentManager manager = activity.getFragmentManager();
				Bundle args = new Bundle();
				args.putInt(FingerprintDialog.OPTIONS_KEY, this.getFlags());
				this.dialog.setArguments(args);
				manager.beginTransaction().replace(this.containerId, this.dialog).commit();
			}
		} else {
			sendError(1011, this.getResourceString(R.string.error_activity_required));
		}
	}

	/**
	 * A null authenticator reports 1. Any exception in this path, including from the signature
	 * lookup or from showing the dialog, reports 1007.
	 */
	protected void startWith(BiometricAuthenticator authenticator) {
		if (authenticator == null){
			sendError(1, this.getResourceString(R.string.error_hw_unavailable));
		}else {
			try {
				this.signature = keyProvider.getSigningSignature(this.getAlias());
				if (this.hasFingerprintSupport(authenticator) == true) {
					// On the system-prompt path success becomes result 0, which leads to signing,
					// and help events are ignored.
					authenticator.setListener(new AuthListener() {

						@Override
						public void onSuccess() {
							sendError(0, "");
						}

						@Override
						public void onFailedAttempt(int failureCount) {
							sendFailure(failureCount);
						}

						@Override
						public void onHelp(int helpCode, CharSequence help) {

						}

						@Override
						public void onError(int errorCode, CharSequence errString) {
							sendError(errorCode, errString);
						}
					});
					authenticator.startAuthentication(this.signature, promptBundle);
				} else if (authenticator.hasEnrolled() != true) {
					// With bit 0x40 set, a stored invalidated mark is cleared before no enrollment
					// is reported.
					if ((this.getFlags() & FLAG_BIOMETRIC_INVALIDATE) != 0
							&& this.isKeyInvalidated() == true) {
						keyProvider.removeKey(this.getAlias());
					}

					sendError(1001, this.getResourceString(R.string.error_no_prints));
				} else {
					if ((this.getFlags() & FLAG_USE_CRYPTO_OBJECT) != 0) {
						this.signature = keyProvider.getSigningSignature(this.getAlias());
					}

					// A containerId of 0 means no container was set, so the dialog is shown as a
					// popup.
					if (this.containerId == 0) {
						this.showDialogFragment();
					} else {
						this.replaceDialogFragment();
					}
				}
			} catch (Exception exception) {
				sendError(1007, this.getResourceString(R.string.error_keys_invalidated));
			}
		}
	}

	@Override
	public synchronized void signWithCallback(AuthCallback handler) {
		// A repeat call is ignored while the dialog is authenticating, and the previous callback
		// handler is kept.
		if (this.dialog != null && this.dialog.isAuthenticating() == true) return;
		// Binds to the calling thread's Looper, so that thread must have one.
		callbackHandler = new Handler(new MessageCallback(handler));
		if (this.hasKeys() != true) {
			sendError(1005, this.getResourceString(R.string.error_no_keys));
		} else {
			this.startWith(BiometricAuthenticatorFactory.getAuthenticator(this.context, this.getFlags()));
		}
	}
	/**
	 * If a container is already set, the new dialog is embedded as well.
	 */
	public void setDialog(FingerprintDialog dialog) {
		this.dialog = dialog;
		if(this.containerId != 0)
			this.dialog.setShowsDialog(false);
	}

	/**
	 * Builds a new authenticator to pick the path. The system prompt is cancelled with false, and
	 * the dialog is dismissed only when dismiss is true.
	 */
	public synchronized void cancelAuth(boolean dismiss) {
		BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(this.context, this.getFlags());
		if (authenticator != null) {
			if (this.hasFingerprintSupport(authenticator)) {
				authenticator.cancel(false);
			} else if (this.dialog != null) {
				this.dialog.stopAndDismiss(dismiss);
			}
		}
	}

	public void setDialogOptions(int flags){
		if (this.dialog != null) {
			this.dialog.setOptions(flags);
		}
	}

	@Override
	public boolean isSupported() {
		// Checks with flag 0, not with this instance's flags.
		return FingerprintAuthenticator.isAvailable(context, 0);
	}

	/**
	 * Must be set before signWithCallback for the dialog to be placed in the container. The dialog
	 * then never dismisses itself in finishWithResult.
	 */
	public void setContainerId(int id) {
		this.containerId = id;
		this.dialog.setShowsDialog(false);
	}

	/**
	 * A null value keeps the previous entry.
	 */
	public void setTitle(String title){
		if(title != null) {
			promptBundle.putString(TITLE_KEY, title);
		}
	}

	public void setSubtitle(String subtitle){
		if(subtitle != null) {
			promptBundle.putString(SUBTITLE_KEY, subtitle);
		}
	}

	public void setDescription(String description){
		if(description != null) {
			promptBundle.putString(DESCRIPTION_KEY, description);
		}
	}

	/**
	 * Chooses the path with flag 0, while signWithCallback uses getFlags().
	 */
	public boolean isInProgress(){
		BiometricAuthenticator authenticator = BiometricAuthenticatorFactory.getAuthenticator(context, 0);
		if (authenticator != null && hasFingerprintSupport(authenticator)){
			return authenticator.isInProgress();
		}
		else return dialog != null && dialog.isAuthenticating();
	}
}
