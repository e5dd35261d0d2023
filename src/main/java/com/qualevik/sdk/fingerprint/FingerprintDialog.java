/*
 * Drives one fingerprint check inside a DialogFragment and reports the outcome through
 * FingerprintAuthenticator's static send methods. onCreate reads the options and a boolean flag
 * from the arguments, builds the authenticator from the factory and registers itself as its
 * listener. onCreateView inflates the icon and info views, onStart begins listening, and onPause
 * stops it. Errors and success end in finishWithResult, while failed attempts go straight to
 * sendFailure and leave the dialog open. UI changes are posted to a main-looper handler, and
 * temporary icons or messages revert through delayed reset runnables.
 */
package com.qualevik.sdk.fingerprint;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.sdk.biometric.base.AuthListener;
import com.qualevik.sdk.biometric.base.BiometricAuthenticator;
import com.qualevik.sdk.biometric.base.BiometricAuthenticatorFactory;

import java.security.Signature;

/**
 * FingerprintDialog is used to implement the dialog that captures and
 * verifies the fingerprint.
 */
public class FingerprintDialog extends DialogFragment implements AuthListener {
	/**
	 * onCreate and onCreateView read these arguments through the same literal strings, so a
	 * changed key must also be changed there.
	 */
	public static final String OPTIONS_KEY  = "ixa.options";
	public static final String FRAGMENT_KEY = "ixa.dialog.fragment";
	/**
	 * Error and success results are reported only after these delays so the user can read the
	 * final message and icon.
	 */
	private static final long   ERROR_DELAY_MS   = 1600L;
	private static final long   SUCCESS_DELAY_MS = 1300L;
	private static final long   ICON_DELAY_MS    = 1000L;
	private static final int    CODE_FLAG        = 522;

	private BiometricAuthenticator authenticator   = null;
	/**
	 * Passed to setMaxAttempts in setAuthenticator, which runs during onCreate, so setOptions must
	 * be called before the fragment is created to take effect.
	 */
	private int                    options         = 0;
	/**
	 * FingerprintAuthenticator checks this to ignore a new signWithCallback while a scan runs; it
	 * becomes true only after startAuthentication and false in stopListening.
	 */
	private boolean                authenticating  = false;
	private Handler                handler         = new Handler(Looper.getMainLooper());
	/**
	 * Set from FRAGMENT_KEY, which showDialogFragment sets to true; it picks the layout and
	 * whether onPause dismisses.
	 */
	private boolean                embedded        = false;
	private TextView infoView;
	private ImageView              iconView;
	private Signature              signature       = null;
	/**
	 * Set by the cancel button and onCancel before stopListening, which passes it to
	 * authenticator.cancel.
	 */
	private boolean                cancelled       = false;

	/**
	 * Restores the default prompt text after a temporary message; setInfoMessage and showInfo
	 * remove it so it cannot overwrite a newer message.
	 */
	private Runnable resetInfoRunnable = new Runnable() {
		@Override
		public void run() {
			FingerprintDialog.this.infoView.setText(R.string.fingerprint_info);
		}
	};

	/**
	 * Restores the default icon after a temporary icon.
	 */
	private Runnable resetIconRunnable = new Runnable() {
		@Override
		public void run() {
			FingerprintDialog.this.iconView.setImageResource(R.drawable.ic_fp_40px);
		}
	};

	private void finishDelayed(final int result, long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FingerprintDialog.this.finishWithResult(result);
			}
		}, delay);

	}

	/**
	 * Shows the message now and reverts to the default prompt after the delay.
	 */
	private void showInfoDelayed(int message, long delay) {
		if (infoView != null) {
			setInfoResource(message);
			infoView.postDelayed(resetInfoRunnable, delay);
		}

	}

	private void showIconDelayed(int icon, long delay) {
		if (iconView != null) {
			setIconResource(icon);
			iconView.postDelayed(resetIconRunnable, delay);
		}

	}

	/**
	 * On API 23 and above, a non-secure keyguard ends with 1002 and a secure one with no enrolled
	 * prints ends with 1001; a null authenticator still reaches startAuthenticator, which then
	 * only updates the UI. Below API 23 nothing starts without an authenticator, and an exception
	 * opens the no-service dialog.
	 */
	private void startListening() {
		if (Build.VERSION.SDK_INT >= 23) {
			int result = 0;
			if (KeyPairManager.isKeyguardSecure(this.getActivity())) {
				if (this.authenticator == null || this.authenticator.hasEnrolled()) {
					this.startAuthenticator();
					return;
				}
				result = 1001;
			} else {
				result = 1002;
			}

			this.finishWithResult(result);
			return;
		} else if (this.authenticator != null) {
			try {
				if (this.authenticator.hasEnrolled() != true) {
					this.showNotRegisteredDialog();

				} else {
					this.startAuthenticator();

				}
			} catch (Exception exception) {
				this.showNoServiceDialog();
				return;
			}
		}

	}

	private void stopListening() {
		if (this.authenticator != null) {
			this.authenticator.cancel(this.cancelled);
		}

		this.authenticating = false;

	}

	// No message text is attached to a result code.
	private String getErrorMessage(int error) {
		return "";
	}

	/**
	 * No prompt bundle is passed here, unlike the system-prompt path in FingerprintAuthenticator.
	 */
	private void startAuthenticator() {
		this.setIcon(R.drawable.ic_fp_40px);
		this.setInfoMessage(R.string.fingerprint_info);
		if (this.authenticator != null) {
			this.authenticator.startAuthentication(this.signature, null);
			this.authenticating = true;
		}

	}

	/**
	 * Posted through the handler, so callers check infoView first.
	 */
	private void setInfoResource(final int info) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				FingerprintDialog.this.infoView.setText(info);
			}
		});
	}

	private void setIconResource(final int resId) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				iconView.setImageResource(resId);
			}
		});
	}

	/**
	 * sendError reaches MessageCallback, where 0 continues with signing and any other code goes to
	 * onStatus; the fragment is dismissed only when it shows as a dialog.
	 */
	protected void finishWithResult(int result) {
		FingerprintAuthenticator.sendError(result, this.getErrorMessage(result));
		if (this.getShowsDialog()) {
			this.dismiss();
		}

	}

	/**
	 * If the activity is gone no result is sent. Code 5, or no info view, reports at once;
	 * otherwise, for example code 7 with a view, the result is sent after 1600 ms.
	 */
	@Override
	public void onError(int errorCode, CharSequence errString) {
		this.setIcon(R.drawable.ic_fingerprint_error);
		this.showInfo(errString);
		if (this.getActivity() == null) return;
		if (this.infoView != null && errorCode != 5) {
			this.finishDelayed(errorCode, ERROR_DELAY_MS);
		} else {
			this.finishWithResult(errorCode);
		}
	}

	/**
	 * A null authenticator reports 1 at once; an authenticator with its own UI gets a transparent
	 * style because onCreateView then returns no view.
	 */
	protected void setAuthenticator(BiometricAuthenticator authenticator) {
		if (authenticator == null) {
			this.finishWithResult(1);
		} else {
			if (authenticator.requiresDialog()) {
				this.setStyle(2, R.style.Theme_Dialog_Transparent);
			}

			authenticator.setMaxAttempts(this.options);
			authenticator.setListener(this);
		}

	}

	protected void showInfo(CharSequence info) {
		if (this.infoView != null) {
			this.infoView.removeCallbacks(this.resetInfoRunnable);
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					FingerprintDialog.this.infoView.setText(info);
				}
			});
		}
	}

	public void setSignature(Signature sig) {
		this.signature = sig;
	}

	public void stopAndDismiss(boolean dismissDialog) {
		this.stopListening();
		if (dismissDialog) {
			this.dismiss();
		}

	}

	public boolean isAuthenticating() {
		return this.authenticating;
	}

	/**
	 * Yes dismisses this fragment and retries startListening; No reports 1001.
	 */
	protected void showNoServiceDialog() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(R.string.fingerprint_no_service);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (FingerprintDialog.this.getShowsDialog()) {
					FingerprintDialog.this.dismiss();
				}

				dialog.dismiss();
				FingerprintDialog.this.startListening();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FingerprintDialog.this.finishWithResult(1001);
			}
		});
		builder.create().show();
	}

	protected void initAuthenticator(int flags) {
		this.authenticator = BiometricAuthenticatorFactory.getAuthenticator(this.getActivity(), flags);
		this.setAuthenticator(this.authenticator);
	}

	/**
	 * Without tip text, the help code is used as a string resource id.
	 */
	@Override
	public void onHelp(int helpCode, CharSequence helpTip) {
		if (helpTip != null) {
			this.showInfo(helpTip);
		} else {
			this.setInfoMessage(helpCode);
		}
	}

	/**
	 * Yes closes both dialogs without sending a result; No reports 1001.
	 */
	protected void showNotRegisteredDialog() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(R.string.fingerprint_not_registered);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (FingerprintDialog.this.getShowsDialog()) {
					FingerprintDialog.this.dismiss();
				}

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FingerprintDialog.this.finishWithResult(1001);
			}
		});
		builder.create().show();
	}

	public void setOptions(int options) {
		this.options = options;
	}

	/**
	 * Result 0 makes FingerprintAuthenticator continue with signing; it waits 1300 ms only when
	 * this fragment has its own views.
	 */
	@Override
	public void onSuccess() {
		this.setIcon(R.drawable.ic_fingerprint_success);
		this.setInfoMessage(R.string.fingerprint_recognized);
		if (this.infoView != null && !this.authenticator.requiresDialog()) {
			this.finishDelayed(0, SUCCESS_DELAY_MS);
		} else {
			this.finishWithResult(0);
		}
	}

	/**
	 * The error icon and failed text last 1000 ms, and the count goes straight to the callback so
	 * the scan continues.
	 */
	@Override
	public void onFailedAttempt(int failureCount) {
		this.showIconDelayed(R.drawable.ic_fingerprint_error, ICON_DELAY_MS);
		this.showInfoDelayed(R.string.fingerprint_failed, ICON_DELAY_MS);
		FingerprintAuthenticator.sendFailure(failureCount);
	}

	/**
	 * The view's handler is null until the view is attached, so the pending reset can only be
	 * removed then.
	 */
	protected void setInfoMessage(int resId) {
		if (this.infoView != null) {
			if (this.infoView.getHandler() != null) {
				this.infoView.getHandler().removeCallbacks(this.resetInfoRunnable);
			}

			this.setInfoResource(resId);
		}
	}

	protected void setIcon(int resId) {
		if (this.iconView != null) {
			this.iconView.removeCallbacks(this.resetIconRunnable);
			this.setIconResource(resId);
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		this.cancelled = true;
		this.stopListening();
	}

	/**
	 * Not cancelable, so the scan stops only through the buttons, an error, success or onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int flags = 0;
		this.setRetainInstance(false);
		this.setStyle(0, R.style.Theme_Dialog);
		this.setCancelable(false);
		if (this.getArguments() != null) {
			this.embedded = this.getArguments().getBoolean("ixa.dialog.fragment");
			flags = this.getArguments().getInt("ixa.options");
		}

		this.initAuthenticator(flags);
	}

	/**
	 * Returns no view when there is no authenticator or it needs its own dialog, leaving infoView
	 * and iconView null so every UI helper does nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BiometricAuthenticator authenticator = this.authenticator;
		if (authenticator == null || authenticator.requiresDialog()) return null;
		if (this.getDialog() != null) {
			this.getDialog().setTitle(this.getString(R.string.fingerprint_title));
		}

		View view = inflater.inflate(this.embedded ? R.layout.daon_fingerprint_dialog_container : R.layout.daon_fingerprint_container, container, false);
		this.infoView = (TextView) view.findViewById(R.id.fingerprint_info);
		this.iconView = (ImageView) view.findViewById(R.id.fingerprint_icon);
		Button button = (Button) view.findViewById(R.id.cancel_button);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FingerprintDialog.this.cancelled = true;
					FingerprintDialog.this.stopListening();
				}
			});
		}

		Button knoxButton = (Button) view.findViewById(R.id.password_button);
		if (knoxButton != null) {
			knoxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FingerprintDialog.this.finishWithResult(1010);
				}
			});
			// Option bit 0x80 shows the password button, which ends with result 1010.
			if (this.getArguments() != null) {
				int flags = this.getArguments().getInt("ixa.options");
				if ((flags & 0x80) != 0) {
					knoxButton.setVisibility(View.VISIBLE);
				} else {
					knoxButton.setVisibility(View.GONE);
				}
			}
		}

		return view;
	}

	/**
	 * Dismisses only when the FRAGMENT_KEY flag was set; otherwise the scan just stops.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.authenticating) {
			this.stopAndDismiss(this.embedded);
		}

	}

	/**
	 * Runs on every start, so returning to the activity begins a new scan.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.startListening();
	}
}
