/*
 * Runs an offline authentication and returns the result to the caller. Once the FIDO SDK finishes
 * initialising, it checks registration and the offline attempt limit, reads the intent extras and
 * picks the authenticator type. It then hands that type to an OfflineAuthenticationTask, with this
 * activity as both the success and the error callback. On success it counts the attempt and
 * derives an OTP from the transaction data, then either returns at once or shows the OTP in a
 * secure dialog with a 60-second countdown on a background thread. Errors are returned as the
 * result code; a locked account also triggers deregistration and wipes the stored keys and
 * preferences.
 */
package com.telletro.boc.sotp.ui;

import static com.telletro.boc.authapp.http.AppPreferences.isBlank;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.brilalix.com.R;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.http.JsonMapper;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.task.IOperationErrorCallback;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;
import com.telletro.boc.sotp.passcode.FingerprintCapture;
import com.telletro.boc.sotp.passcode.PasscodeCapture;
import com.telletro.boc.sotp.task.GenerateOtpTask;
import com.telletro.boc.sotp.task.OfflineAuthenticationTask;
import com.telletro.boc.sotp.util.KeyStoreHelper;
import com.telletro.boc.sotp.util.LocaleUtil;

import java.io.UnsupportedEncodingException;

/**
 * Each implemented interface is one stage of the flow: SDK initialisation, error reporting and the
 * task's success result.
 */
public class OfflineAuthenticationActivity extends AppCompatActivity implements
		IUafInitialiseCallback, IOperationErrorCallback, OfflineAuthenticationTask.IAuthenticationRequestSuccess
{
	/**
	 * Plain accessors; startAuthentication overwrites the field from the EXTRA_IN_IN_APP extra,
	 * which defaults to true when absent.
	 */
	public boolean ismInAppIndicator()
	{
		return inAppIndicator;
	}

	public void setmInAppIndicator(boolean inAppIndicator)
	{
		this.inAppIndicator = inAppIndicator;
	}

	/**
	 * Keys of the extras read in startAuthentication; the display indicator defaults to false, so
	 * the OTP dialog appears only when the caller asks for it.
	 */
	public static final String EXTRA_IN_DEVICE_TOKEN = "deviceToken", EXTRA_IN_TXN_DATA = "txnData",
			EXTRA_IN_AUTH_TYPE = "authType", EXTRA_IN_USAGE_CODE = "usageCode", EXTRA_IN_DISPLAY_INDICATOR = "displayIndicator",
			EXTRA_IN_WORDING_INDICATOR = "wordingIndicator", EXTRA_IN_SPECWORD_INDICATOR = "specWordIndicator", EXTRA_IN_DATA1 = "data1",
			EXTRA_IN_IN_APP = "inAppIndicator";
	private String deviceToken, usageCode;
	private String wordingIndicator, specWordIndicator, extraData;
	/**
	 * Static so other classes can read it through getmTxnData; it is cleared on every finishing
	 * path except the 60-second timeout.
	 */
	public static String mTxnData;
	private JsonMapper responseSerializer = new JsonMapper();
	private String authType, otp;
	private boolean showOtpDialog;
	/**
	 * Shared between the timer thread and the dialog buttons, always changed under the activity's
	 * lock; reaching 60 ends the countdown loop.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread
	 * update views on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable countdownUpdater = null, countdownTask = null;
	private Thread timerThread;
	private TextView timeoutView;
	private boolean allowChangePasscode, inAppIndicator;

	/**
	 * Internal file deleted by clearLocalData along with the keystore keys.
	 */
	private final String preOtpFileName = "encPreOtp";

	@Override
	public void attachBaseContext(Context ctx)
	{
		// Wraps the base context in the stored locale so every resource string loads in the app's
		// chosen language.
		super.attachBaseContext(LocaleUtil.setAppLocale(ctx, AppPreferences.getLocale(ctx)));
	}

	public static String getmTxnData()
	{
		return mTxnData;
	}

	/**
	 * Prevent user from canceling operation
	 */
	@Override
	public void onBackPressed()
	{
		// called / intent sent when user press back. Disabled to prevent the process to cancel
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored statically before SDK initialisation, so it is set before any capture can start.
		FingerprintCapture.hostActivity = getClass();

		// Nothing else happens until the SDK calls back into onUafInitialiseComplete or
		// onUafInitialiseFailed.
		FidoSdkHolder.initialise(this, this);
	}

	@Override
	public void onError(Error error)
	{
		// The error's own code is used as the result code, and the Error object travels in the
		// "error" extra.
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(error.getCode(), intent);
		
		// For a locked account, a locked D409#0302 authenticator is unlocked first, with failures
		// ignored, and the device is then deregistered whatever happened.
		if (error.getCode() == Error.USER_ACCOUNT_LOCKED.getCode())
		{
			IFidoSdk.LockStatus lockStatus = FidoSdkHolder.getFidoSdk().getLockStatus("D409#0302");
			if(lockStatus == IFidoSdk.LockStatus.Locked)
			{
				try
				{
					FidoSdkHolder.getFidoSdk().unlock("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
				} catch (UafProcessingException e)
				{
				}
			}
			deregisterAuthenticator();
		}
		mTxnData = null;
		intent.putExtra("restart", false);
		finish();
	}

	/**
	 * Re-enrols the D409#0302 authenticator, then sends a UAF deregistration when a key id is
	 * stored; local data is cleared on success, on failure, and immediately when no key id exists.
	 */
	private void deregisterAuthenticator()
	{
		try
		{
			FidoSdkHolder.getFidoSdk().reenrol("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
		} catch (UafProcessingException e)
		{
			e.printStackTrace();
		}
		if(!isBlank(AppPreferences.getKeyId()))
		{
			// A one-element array: a header with protocol version 1.0, operation Dereg and the app
			// id, plus a single authenticator given by its aaid and key id.
			String d = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":" + 0 +
					"},\"op\":\"Dereg\",\"appID\":\"" + AppPreferences.getAppId() +
					"\"},\"authenticators\":[{\"aaid\":\"" + AppPreferences.getNativeAaid() +
					"\",\"keyID\":\"" + AppPreferences.getKeyId() + "\"}]}]";
			FidoSdkHolder.getFidoSdk().deregister(d, new IUafDeregistrationCallback()
			{
				public void onUafDeregistrationComplete()
				{
					clearLocalData();
				}
				public void onUafDeregistrationFailed(int errorCode, String message)
				{
					clearLocalData();
				}
			});
		}else
		{
			clearLocalData();
		}
	}

	/**
	 * With the FIO key gone, the next launch stops in onUafInitialiseComplete with
	 * USER_NOT_YET_REGISTER until the user registers again.
	 */
	private void clearLocalData()
	{
		AppPreferences.setFioKey(null);
		AppPreferences.setKeyId(null);
		AppPreferences.setPasscodeKeyId(null);
		AppPreferences.setAppId(null);
		AppPreferences.setNativeAaid(null);
		AppPreferences.setOfflineCurrentAttempts(-1);
		AppPreferences.setBlackListAuthenticator(null);
		KeyStoreHelper.deleteKey("POTP_RSA_KEY");
		KeyStoreHelper.deleteKey("OT_RSA_KEY");
		FidoSdkHolder.getContext().deleteFile(preOtpFileName);
	}

	@Override
	public void onSuccess(SoftTokenAuthenticationResponseResponse response)
	{
		Intent intent = new Intent();
		// The serialised response is put in the extras as URL-safe Base64 without line breaks;
		// hasTransaction is false only for a null response.
		String responseInString = responseSerializer.toJson(response);
		try
		{
			intent.putExtra("hasTransaction", response != null);
			intent.putExtra("response", Base64.encodeToString(responseInString.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Each success raises the counter checked in onUafInitialiseComplete: with a maximum of 3
		// and a count of 2, this success makes 3 and the next launch fails with
		// OFFLINE_MAX_ATTEMPTS.
		AppPreferences.setOfflineCurrentAttempts(AppPreferences.getOfflineCurrentAttempts() + 1);
		// For usage code T, the task's transaction data is taken first and cleared there;
		// PasscodeCapture's copy is the fallback.
		if (!AppPreferences.isBlank(usageCode) && usageCode.equalsIgnoreCase("T"))
		{
			if (!AppPreferences.isBlank(OfflineAuthenticationTask.getTxnData()))
			{
				mTxnData = OfflineAuthenticationTask.getTxnData();
				OfflineAuthenticationTask.setTxnData(null);
			} else if (!AppPreferences.isBlank(PasscodeCapture.getTxnData()))
			{
				mTxnData = PasscodeCapture.getTxnData();
				PasscodeCapture.enrollWithPasscode(null);
			}
		}
		GenerateOtpTask task = new GenerateOtpTask();
		// PasscodeCapture's data wins if it is still set; otherwise the task's data is used, which
		// for usage T was already cleared, so the value copied above stays.
		if(!AppPreferences.isBlank(PasscodeCapture.getTxnData()))
			mTxnData = PasscodeCapture.getTxnData();
		else if(!AppPreferences.isBlank(OfflineAuthenticationTask.getTxnData()))
			mTxnData = OfflineAuthenticationTask.getTxnData();
		// The OTP is always returned in the "otp" extra, whether or not the dialog is shown.
		otp = task.generateOtp(mTxnData);
		intent.putExtra("otp", otp);
		if (showOtpDialog && response != null)
		{
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// FLAG_SECURE keeps the displayed OTP out of screenshots and the recent-apps preview.
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			dialog.setContentView(R.layout.tlk_display_otp);
			Button txnConfirmBtn = dialog.findViewById(R.id.txnConfirmBtn);
			TextView otpTextView = dialog.findViewById(R.id.otp);
			otpTextView.setText(otp);

			timeoutView = dialog.findViewById(R.id.timeout);
			// Shows the remaining seconds: after 15 ticks the text reads the first warning string,
			// 45, then the second warning string.
			countdownUpdater = new Runnable()
			{
				@Override
				public void run()
				{
					timeoutView.setText(getResources().getString(R.string.warning_otp_time_out_1) + " " + (60 - elapsedSeconds) + " " + getResources().getString(R.string.warning_otp_time_out_2));
				}
			};
			// Each pass ticks one second under the activity lock and posts a display update; at 60
			// it closes the dialog and returns RESULT_OK with restart true. The sleep runs outside
			// the lock so a button press can get in between ticks.
			countdownTask = new Runnable()
			{
				@Override
				public void run()
				{
					while (elapsedSeconds < 60)
					{
						synchronized (OfflineAuthenticationActivity.this)
						{
							// Re-checked inside the lock because a button may have set the count
							// to 60 after the while test, which prevents a second finish.
							if (elapsedSeconds >= 60)
							{
								break;
							}
							elapsedSeconds += 1;
							if(countdownUpdater != null)
							{
								handler.post(countdownUpdater);
							}
							if(elapsedSeconds == 60)
							{
								dialog.dismiss();
								intent.putExtra("restart", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						}

						if (timerThread.isAlive())
						{
							try
							{
								Thread.sleep(1000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			};

			timerThread = new Thread(countdownTask);
			timerThread.start();

			TextView toolbarTitle = dialog.findViewById(R.id.toolbar_title);
			TextView info1 = dialog.findViewById(R.id.info1);
			TextView displayOtpTitleView = dialog.findViewById(R.id.display_otp_title);
			TextView tvInfo3 = dialog.findViewById(R.id.tvInfo3);
			TextView tvInfo4 = dialog.findViewById(R.id.tvInfo4);
			Button btnReset = dialog.findViewById(R.id.btnReset);
			// usageCode cannot be blank here, because startAuthentication rejects a blank one; T
			// selects the transaction wording.
			if(usageCode.equalsIgnoreCase("T")) {
				toolbarTitle.setText(getResources().getString(R.string.pre_auth_title_1));
				info1.setText(getResources().getString(R.string.warning_input_pin_tran));
				displayOtpTitleView.setText(getResources().getString(R.string.display_otp_txn));
			} else {
				info1.setText(getResources().getString(R.string.warning_input_pin));
				toolbarTitle.setText(getResources().getString(R.string.pre_auth_title_2));
				displayOtpTitleView.setText(getResources().getString(R.string.display_otp));
			}
			// The reset controls appear only when the allowChangePasscode flag in the data1 extra
			// was true.
			if(allowChangePasscode)
			{
				tvInfo3.setVisibility(View.VISIBLE);
				tvInfo4.setVisibility(View.VISIBLE);
				btnReset.setVisibility(View.VISIBLE);
			}
			// Setting the count to 60 under the lock stops the timer loop, so only this path
			// finishes the activity.
			txnConfirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					synchronized (OfflineAuthenticationActivity.this)
					{
						elapsedSeconds = 60;
					}
					mTxnData = null;
					intent.putExtra("restart", false);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			// Stops the timer the same way, but returns RESET_MOBILE_TOKEN in the "error" extra
			// while still using RESULT_OK.
			btnReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					synchronized (OfflineAuthenticationActivity.this)
					{
						elapsedSeconds = 60;
					}
					mTxnData = null;
					intent.putExtra("error", Error.RESET_MOBILE_TOKEN);
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			// Clears FLAG_FULLSCREEN on a copy of the window attributes so the status bar stays
			// visible; the dialog can't be cancelled, so only the buttons or the timeout close it.
			final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			dialog.getWindow().setAttributes(lp);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else
		{
			mTxnData = null;
			intent.putExtra("restart", false);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Check registration and offline attempts before starting authentication
	 */
	@Override
	public void onUafInitialiseComplete()
	{
		// A blank FIO key means no registration exists, which is also the state after
		// clearLocalData.
		if(isBlank(AppPreferences.getFioKey()))
		{
			onError(Error.USER_NOT_YET_REGISTER);
			return;
		}
		if (AppPreferences.getOfflineCurrentAttempts() >= AppPreferences.getOfflineMaxAttempts()) // if maximum offline
		{
			onError(Error.OFFLINE_MAX_ATTEMPTS);
		} else
		{
			// The layout must be set first, because startAuthentication looks up R.id.empty_view
			// at its end.
			setContentView(R.layout.tlk_empty);
			startAuthentication();
		}
	}

	@Override
	public void onUafInitialiseFailed(int errorCode, String errorMessage)
	{
		onError(Error.SDK_NOT_INITIALIZE);
	}

	private void startAuthentication()
	{
		deviceToken = getIntent().getExtras().getString(EXTRA_IN_DEVICE_TOKEN, null);
		mTxnData = getIntent().getExtras().getString(EXTRA_IN_TXN_DATA, null);
		authType = getIntent().getExtras().getString(EXTRA_IN_AUTH_TYPE, null);
		usageCode = getIntent().getExtras().getString(EXTRA_IN_USAGE_CODE, null);
		showOtpDialog = getIntent().getExtras().getBoolean(EXTRA_IN_DISPLAY_INDICATOR, false);
		inAppIndicator = getIntent().getExtras().getBoolean(EXTRA_IN_IN_APP, true);
		wordingIndicator = getIntent().getExtras().getString(EXTRA_IN_WORDING_INDICATOR, null);
		specWordIndicator = getIntent().getExtras().getString(EXTRA_IN_SPECWORD_INDICATOR, null);
		extraData = getIntent().getExtras().getString(EXTRA_IN_DATA1, null);

		// validation
		if (!authType.equalsIgnoreCase("P") && AuthAppLauncher.isFingerprintChanged(this))
		{
			onError(Error.FINGERPRINT_CHANGED);
			return;
		}
		if (isBlank(usageCode))
		{
			onError(Error.EMPTY_USAGE_CODE);
			return;
		}
		// without enrolled fingerprints fall back to passcode, unless a key id is still stored
		if (!authType.equalsIgnoreCase("P") && !hasFingerprintEnrolled())
		{
			if (!isBlank(AppPreferences.getKeyId()))
			{
				onError(Error.FINGERPRINT_CHANGED);
				return;
			}
			authType = "P";
		}
		// Upper-cased so the task receives a normalised type.
		if (authType != null)
		{
			authType = authType.toUpperCase();
		}
		// check if authenticator can be retrieve
		boolean ready1 = false;
		try
		{
			ready1 = FidoSdkHolder.getFidoSdk().isRegistered(AppPreferences.getNativeAaid(), AppPreferences.getFioKey(), AppPreferences.getAppId());
		} catch (UafProcessingException e)
		{
			e.printStackTrace();
		}
		boolean ready2 = FidoSdkHolder.getFidoSdk().isRegistered("D409#0302", AppPreferences.getFioKey(), AppPreferences.getAppId());
		if (authType.equalsIgnoreCase("F") && !ready1)
		{
			onError(Error.AUTHENTICATOR_NOT_FOUND);
			return;
		}
		if (authType.equalsIgnoreCase("P") && !ready2)
		{
			onError(Error.AUTHENTICATOR_NOT_FOUND);
			return;
		}
		// Blacklist B blocks every type; any other blacklisted value blocks a matching type and
		// always reports FP_AUTHENTICATOR_BLACK_LIST.
		if (!AppPreferences.isBlank(AppPreferences.getBlackListAuthenticator()) && (AppPreferences.getBlackListAuthenticator().equalsIgnoreCase("B") || authType.equalsIgnoreCase(AppPreferences.getBlackListAuthenticator())))
		{
			onError(AppPreferences.getBlackListAuthenticator().equalsIgnoreCase("B") ? Error.BOTH_AUTHENTICATOR_BLACK_LIST : Error.FP_AUTHENTICATOR_BLACK_LIST);
			return;
		}
		// With F blacklisted, type B falls back to P: B does not match F above, so it reaches this
		// line and becomes P.
		if (!AppPreferences.isBlank(AppPreferences.getBlackListAuthenticator()) && AppPreferences.getBlackListAuthenticator().equalsIgnoreCase("F") && (authType.equalsIgnoreCase("B") || authType.equalsIgnoreCase("P")))
		{
			authType = "P";
		}

		// data1 holds a JSON object; allowChangePasscode stays false when the key is absent.
		if (!isBlank(extraData))
		{
			//get allowChangePasscode from extraData
			JsonObject jsonObject = new JsonParser().parse(extraData).getAsJsonObject();
			JsonElement allowChangePasscode = jsonObject.get("allowChangePasscode");
			if (allowChangePasscode != null)
			{
				this.allowChangePasscode = allowChangePasscode.getAsBoolean();
			}
		}
		// The task's transaction data and usage code are static, and onSuccess reads them back
		// after the task completes.
		PasscodeCapture.setSmsSwitchEnabled(false);
		PasscodeCapture.storePasscodeHash(wordingIndicator);
		OfflineAuthenticationTask task = new OfflineAuthenticationTask();
		task.setmActivity(this);
		task.setAuthType(authType);
		OfflineAuthenticationTask.setTxnData(mTxnData);
		OfflineAuthenticationTask.setUsageCode(usageCode);
		task.setmInAppIndicator(inAppIndicator);
		task.setOnError(this);
		task.setOnSuccess(this);
		task.process();
		final View mainLayout = findViewById(R.id.empty_view);
		mainLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Returns false only on API 23 and later when the manager exists, permission is granted,
	 * hardware is present and no fingerprint is enrolled; every other case returns true.
	 */
	private boolean hasFingerprintEnrolled()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager != null && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
			{
				if (fingerprintManager.isHardwareDetected())
				{
					return fingerprintManager.hasEnrolledFingerprints();
				}
			}
		} else
		{
			return true;
		}
		return true;
	}
}
