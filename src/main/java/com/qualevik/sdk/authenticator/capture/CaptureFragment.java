/*
 * Runs one authenticator capture screen as an abstract base Fragment. It reads its setup from the
 * fragment arguments and their extensions bundle, and prepares the key pair through the key store,
 * creating it on a worker thread when needed. It then finishes the capture in one of two ways: it
 * resets STANDARD attempt counters, or it encrypts challenge data for other types. Outcomes are
 * reported twice: as handler messages through BaseAuthenticator, and to the host activity through
 * CaptureCallback. Attempt and lock state live in PasscodePrefs and StorageUtils storage, plus a
 * static counter shared by every instance. For other types, an AuthBroadcastManager listener picks
 * up status and terminate broadcasts that match this fragment's handler id.
 */
package com.qualevik.sdk.authenticator.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AttemptKeys;
import com.qualevik.sdk.authenticator.authenticator.AuthFlags;
import com.qualevik.sdk.authenticator.authenticator.BaseAuthenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.support.AuthErrorMessages;
import com.qualevik.sdk.authenticator.capture.support.CdemEncryptor;
import com.qualevik.sdk.authenticator.capture.support.EncryptionScheme;
import com.qualevik.sdk.authenticator.capture.support.ErrorMessageProvider;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.AuthBroadcastManager;
import com.qualevik.sdk.authenticator.support.AuthStatusReceiver;
import com.qualevik.sdk.authenticator.support.BusyDialogManager;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.authenticator.support.Stopwatch;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;

/**
 * Composite abstract Fragment that implements reusable capture layer functionality
 *
 */
public abstract class CaptureFragment extends Fragment implements AttemptKeys {

    /**
     * Argument keys read by the getters below: EXTRA_KEY gives the key alias, EXTRA_KEYS the keys
     * array, EXTRA_EXTENSIONS the string-valued extensions bundle, and EXTRA_TYPE and EXTRA_FACTOR
     * the enum names.
     */
    public static final String EXTRA_FRAGMENT = "extra.fragment";
    public static final String EXTRA_REGISTRATION = "extra.registration";
    public static final String EXTRA_KEY = "extra.key";
    public static final String EXTRA_KEYS = "extra.keys";
    public static final String EXTRA_EXTENSIONS = "extra.extensions";
    public static final String EXTRA_ID = "extra.id";
    public static final String EXTRA_HANDLER_ID = "extra.handler.id";
    public static final String EXTRA_MANAGED = "extra.managed";
    public static final String EXTRA_TYPE = "extra.type";
    public static final String EXTRA_FACTOR = "extra.factor";

    /**
     * Broadcast vocabulary: the extension key that carries the handler id, the two actions the
     * event listener reacts to, and the success flag read on TERMINATE_UI_ACTION.
     */
    public static final String EXTRA_HANDLE_ID_KEY = "ExtHandleId";
    public static final String ADOS_USER_AUTH_FAILED_ACTION = "AdosUserAuthFailed";
    public static final String TERMINATE_UI_ACTION = "TerminateUI";
    public static final String AUTH_SUCCESS_KEY = "AuthSuccess";
    /**
     * DEFAULT_DELAY_MS is used both as a callback delay and as the offset subtracted before delays
     * are handed to BaseAuthenticator messages, so a 500 ms default becomes 0 in the message.
     */
    public static final int DEFAULT_DELAY_MS = 500;
    public static final int DEFAULT_MAX_ATTEMPTS = 5;

    /**
     * Static, so it counts failed attempts across every CaptureFragment instance in the process;
     * doAuthenticate resets it to zero unless the factor is SILENT.
     */
    protected static int globalAttempts = 0;
    protected enum ExplicitPermission {GRANTED, DENIED};
    /**
     * Volatile because the polling thread started in setMenuVisibility reads it while the main
     * thread writes it.
     */
    protected volatile boolean menuVisible = false;

    /**
     * Set from the host activity in onAttach only when the fragment is not managed, so managed
     * fragments keep it null and skip the callback posts guarded by null checks.
     */
    protected CaptureCallback callback;
    private AuthStatusReceiver eventListener;
    /**
     * Collects the whole capture outcome: error info, attempts, lock flag, token, timing and key
     * details; it is persisted under "extensions" and passed to the callback.
     */
    private Bundle resultBundle = new Bundle();
    private ErrorMessageProvider statusMessages = AuthErrorMessages.getInstance();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment; UI work from worker threads goes through it.
     */
    protected Handler handler = new Handler();
    private boolean cancelled;
    protected int attempts = 0;
    protected int verifyAttempts = 0;
    private Stopwatch timer = new Stopwatch("info.time");
    /**
     * Monitor used only for timed waits in the visibility polling thread; nothing in this class
     * notifies it, so each wait simply lasts up to 500 ms.
     */
    private Object waitLock = new Object();
    /**
     * Used only for non-STANDARD types in completeCapture, turning challengeData and authData plus
     * extensions into result entries.
     */
    private EncryptionScheme dataEncryptor = new CdemEncryptor();
    /**
     * Pending authentication state stored by startDataAuthentication and read later in
     * completeCapture and the TERMINATE_UI_ACTION handler.
     */
    private int messageId;
    private byte[] challengeData;
    private byte[] authData;
    private int errorMessageId;
    private int completeDelayMs;
    private boolean capturing;
    private boolean obscureCheckEnabled = false;
    private boolean obscureAlertShown;
    private AlertDialog alertDialog;
    /**
     * Symbolic delays mapped to milliseconds by getDelayMillis.
     */
    public enum Delay {NONE, DEFAULT, SHORT, MEDIUM, LONG }
    /**
     * One-shot gate for outgoing messages: each completion, terminate or broadcast failure clears
     * it, so only the first outcome is sent until onCreateView or a matching status broadcast sets
     * it again.
     */
    private boolean messagingEnabled = true;
    /**
     * Set in onDestroy and cleared in onAttach; the visibility polling thread checks it so it
     * stops once the fragment is gone.
     */
    private volatile boolean destroyed = false;

    /**
     * Lock outcomes shown by showLockState; MAX_ATTEMPTS means the limit was reached but storage
     * reported no lock.
     */
    protected enum LockState {
        TEMPORARY, PERMANENT, MAX_ATTEMPTS
    }

    /**
     * Immutable pair of lock state and lock duration; seconds is only meaningful for TEMPORARY,
     * and the one-argument constructor uses 0.
     */
    protected class LockInfo {

        private final LockState lockState;
        private final int seconds;

        public LockInfo(LockState lockState) {
            this(lockState, 0);
        }

        public LockInfo(LockState lockState, int seconds) {
            super();
            this.lockState = lockState;
            this.seconds = seconds;
        }

        public LockState getLockState() {
            return lockState;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /**
     * Builds the listener registered in onAttach. Each broadcast is ignored unless its extensions
     * carry this fragment's handler id. A match dismisses the busy dialog and re-enables messaging
     * before acting on the action.
     */
    private AuthStatusReceiver createEventListener() {

        return new AuthStatusReceiver() {

            @Override
            public void onAuthStatus(String action, Bundle extensions) {

                if (extensions != null) {

                    String handlerId = extensions.getString(EXTRA_HANDLE_ID_KEY, null);

                    // Filters by handler id so several fragments or authenticators can share the
                    // broadcast manager.
                    if (handlerId.equals(getHandlerId())) {

                        applySecureFlag(false);

                        setMessagingEnabled(true);

                        // A failed user-auth status is routed to handleAuthStatus, which either
                        // reports a final failure or shows a retry message.
                        if (action.equals(ADOS_USER_AUTH_FAILED_ACTION)) {

                            handleAuthStatus(extensions);
                        }

                        if (action.equals(TERMINATE_UI_ACTION)) {

                            boolean success = extensions.getBoolean(AUTH_SUCCESS_KEY, false);

                            // A failed terminate always finishes. A successful one finishes only
                            // if the subclass hook agrees; otherwise the extensions are treated as
                            // another status update.
                            if (!success || canCompleteCapture(extensions)) {

                                clearExtensions();

                                // Success waits the delay stored by startDataAuthentication, so
                                // the success message stays visible. Failure closes at once; for
                                // example, completeDelayMs 1500 gives 1500 ms on success and 0 on
                                // failure.
                                long delay = success ? completeDelayMs : 0;

                                notifyTerminate(delay);

                                if (success) {
                                    showMessage(messageId);
                                }

                                // Managed fragments have no callback; only unmanaged ones report
                                // completion to the host activity, on both outcomes of this
                                // branch.
                                if (!isManaged()) {

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            callback.onCaptureComplete(getResult());
                                        }
                                    }, delay);
                                }

                            }
                            else {

                                handleAuthStatus(extensions);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Subclass hook deciding whether a successful terminate broadcast ends the capture; returning
     * false sends the extensions through handleAuthStatus instead.
     */
    protected boolean canCompleteCapture(Bundle extensions) {
        return true;
    }

    /**
     * Registers a touch filter on the hosting CaptureActivity, and only when the host is one.
     * Touch events flagged as coming through an obscuring window return false and trigger one
     * alert. Every other event returns true.
     */
    private void registerTouchListener() {

        CaptureActivity.TouchEventListener listener = new CaptureActivity.TouchEventListener() {

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                // FLAG_WINDOW_IS_OBSCURED is set by Android when another visible window overlapped
                // this one at the time of the touch.
                if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {

                    if (!obscureAlertShown) {
                        showObscureWindowAlert();
                        obscureAlertShown = true;
                    }

                    // The alert appears at most once until onActivityResult with request code 0
                    // resets obscureAlertShown.
                    return false;
                } else {
                    return true;
                }
            }
        };

        if (getActivity() instanceof CaptureActivity) {
            ((CaptureActivity) getActivity()).registerMyOnTouchListener(listener);
        }
    }
    
    /**
     * Subclasses override this and getAttemptKey to choose the PasscodePrefs keys for their
     * counters; the base returns an empty key.
     */
    protected String getVerifyAttemptKey() {
        return "";
    }

    public void setCapturing(boolean capturing) {

        this.capturing = capturing;
    }

    protected boolean isCancelled() {

        return cancelled;
    }

    public boolean isCapturing() {

        return capturing;
    }

    public boolean checkPermission(String permission) {

        return requestPermission(permission, 0);
    }

    /**
     * On API 23 and later, with an attached activity, a missing permission starts an asynchronous
     * request and returns false; the grant result arrives later. Older APIs, or no activity,
     * return true without checking.
     */
    public boolean requestPermission(String permission, int requestCode) {

        boolean result = true;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getActivity() != null)) {

            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
                result = false;
            }
        }

        return result;
    }

    /**
     * Hook called from onStart for unmanaged fragments, and from setMenuVisibility for managed
     * ones once the view is ready.
     */
    protected void onCaptureStart() {
    }

    /**
     * Completes only while attached, and for managed fragments only while they are the visible
     * page, so a swiped-away page can't finish the capture.
     */
    protected void completeDelayed(Delay delay) {

        // Ignore completions for a fragment that is no longer attached or,
        // when managed, no longer the visible one.
        if ((getActivity() != null && isAdded())) {

            if (!isManaged() || menuVisible) {

                completeCapture(getDelayMillis(delay));
            }
        }
    }

    protected boolean hasPermission() {

        return BusyDialogManager.isShowing();
    }

    /**
     * Despite its name, this shows an untitled busy dialog when add is true and dismisses it
     * otherwise; applySecureFlag routes every call here so subclasses can override one point.
     */
    protected void setSecureFlag(boolean add) {

        if (add) {
            BusyDialogManager.showWithMessage(getActivity(), null);
        }
        else {
            BusyDialogManager.dismiss(getActivity());
        }
    }

    protected void applySecureFlag(boolean add) {

        setSecureFlag(add);
    }

    protected void authenticateNowWithDelay(Delay delay) {

        authenticateNow(getDelayMillis(delay));
    }

    protected void authenticateWithDataDelay(byte[] data, int successMessageId, int errorMessageId, Delay delay) {

        startDataAuthentication(data, successMessageId, errorMessageId, getDelayMillis(delay));
    }

    protected void authenticateWithData(byte[] data, int successMessageId, int errorMessageId) {

        startDataAuthentication(data, successMessageId, errorMessageId, DEFAULT_DELAY_MS);
    }

    protected void authenticateWithKeys(byte[] encryptionKey, byte[] authenticationKey, int successMessageId, int errorMessageId) {

        startKeyAuthentication(encryptionKey, authenticationKey, successMessageId, errorMessageId, DEFAULT_DELAY_MS);
    }

    protected void authenticateWithKeysDelay(byte[] encryptionKey, byte[] authenticationKey, int successMessageId, int errorMessageId, Delay delay) {

        startKeyAuthentication(encryptionKey, authenticationKey, successMessageId, errorMessageId, getDelayMillis(delay));
    }

    /**
     * authData is kept only for the encryption step of non-STANDARD types; the encryption key then
     * follows the data path as challenge data.
     */
    protected void startKeyAuthentication(byte[] encryptionKey, byte[] authenticationKey, int successMessageId, int errorMessageId, int delayMs) {

        authData = authenticationKey;
        startDataAuthentication(encryptionKey, successMessageId, errorMessageId, delayMs);
    }

    /**
     * Stores the delay and message ids for later use by completeCapture and the terminate
     * broadcast. It then authenticates with zero delay, so the stored delay applies only to the
     * terminate path.
     */
    protected void startDataAuthentication(byte[] data, int successMessageId, int errorMessageId, int delayMs) {

        completeDelayMs = delayMs;
        challengeData = data;
        this.errorMessageId = errorMessageId;
        messageId = successMessageId;
        doAuthenticate(successMessageId, errorMessageId, 0);
    }

    protected void authenticateWithDelay(int successMessageId, int errorMessageId, Delay delay) throws SecurityFactoryException {

        resetAndAuthenticate(successMessageId, errorMessageId, getDelayMillis(delay));
    }
    protected void resetAndAuthenticate(int successMessageId, int errorMessageId) throws SecurityFactoryException {

        resetAndAuthenticate(successMessageId, errorMessageId, DEFAULT_DELAY_MS);
    }

    /**
     * Clears the stored attempt count for this authenticator before authenticating. The storage
     * lookup can throw SecurityFactoryException, which propagates to the caller.
     */
    protected void resetAndAuthenticate(int successMessageId, int errorMessageId, int delayMs) throws SecurityFactoryException {


        StorageUtils.getStorage(getContext()).resetAttempts(getAuthenticatorId());

        doAuthenticate(successMessageId, errorMessageId, delayMs);
    }

    protected void runAuthentication(int successMessageId, int errorMessageId) {

        doAuthenticate(successMessageId, errorMessageId,DEFAULT_DELAY_MS);
    }

    /**
     * Same attachment and visible-page guard as completeDelayed.
     */
    protected void runAuthenticationDelayed(int successMessageId, int errorMessageId, Delay delay) {

        if (getActivity() != null && isAdded() && (!isManaged() || menuVisible)) {

            doAuthenticate(successMessageId, errorMessageId, getDelayMillis(delay));
        }
    }

    /**
     * Passes message id 0, which showMessageResource treats as "show nothing".
     */
    protected void authenticateNow(int delayMs) {

        doAuthenticate(0, 0, delayMs);
    }

    /**
     * Builds key store properties with the EC algorithm and any keyStoreOrder extension. If there
     * is no key alias, or the key is still valid, the capture completes at once. Otherwise a
     * worker thread creates the key pair, records attestation and store types in the result, then
     * completes. Any failure dismisses the busy dialog, shows the error message, and fails with
     * code 2002.
     */
    protected void doAuthenticate(final int successMessageId, final int errorMessageId, final int delayMs) {

        boolean showingBusyDialog = false;

        try {

            Bundle properties = new Bundle();
            properties.putString("key.property.algorithm",  "EC");
            String keyStoreOrder = getStringExtension("keyStoreOrder", null);

            if (keyStoreOrder != null) {
                properties.putString("keyStoreOrder", keyStoreOrder);
            }

            final KeyStoreManager keyStore = SecureStorageFactory.createKeyStore(getContext(), properties);

            // ADOS shows the busy dialog before the key check, even when the key is already valid;
            // the matching dismissal comes from the event listener when the status broadcast
            // arrives.
            if ((getType() == Authenticator.Type.ADOS)) {

                showingBusyDialog = true;

                applySecureFlag(true);
            }

            // With a null alias no key is needed, so capture completes without touching the key
            // store.
            if (getKeyAlias() == null || keyStore.isKeyValid(getKeyAlias())) {

                // The shared counter is not reset for a SILENT factor.
                if (getFactor() != Authenticator.Factor.SILENT) {

                    globalAttempts = 0;
                }

                if (getType() == Authenticator.Type.STANDARD) {

                    clearAttempts();

                    applySecureFlag(false);

                    showMessage(successMessageId);
                }

                completeCapture(delayMs);

                return;
            }

            // STANDARD shows the busy dialog only when a key has to be generated, since that work
            // runs on the worker thread.
            if (getType() == Authenticator.Type.STANDARD) {

                showingBusyDialog = true;

                applySecureFlag(true);
            }

            // The key pair is generated on a background thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {

                        Bundle keyProperties = new Bundle();
                        // An optional Base64 challenge from the extensions is decoded and passed
                        // as an attestation challenge; invalid Base64 throws and lands in the
                        // worker's catch block.
                        String attestationChallenge = getStringExtension("key.attestation.challenge", null);

                        if (attestationChallenge != null) {
                            keyProperties.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
                        }

                        keyStore.createKeyPair(getKeyAlias(), keyProperties);

                        // When a challenge was supplied, the result always gets "key.attestation":
                        // the key info JSON when available, otherwise the fixed fallback string.
                        if (attestationChallenge != null) {

                            String keyInfo = keyStore.getKeyInfoJson(getKeyAlias());

                            if (keyInfo != null) {

                                getResult().putString("key.attestation", keyInfo);
                            }
                            else
                                getResult().putString("key.attestation", "p");
                        }

                        // These entries are written from the worker thread into resultBundle
                        // before completeCapture runs on that same thread.
                        getResult().putString("keyStoreType", keyStore.getKeyAlias());
                        getResult().putString("dataStoreType", getDataStoreType());

                        if (getType() == Authenticator.Type.STANDARD) {

                            applySecureFlag(false);

                            showMessage(successMessageId);
                        }

                        completeCapture(delayMs);

                    } catch (Exception e) {

                        applySecureFlag(false);

                        showErrorDelayed(e, errorMessageId);

                        failAfterDelay(2002, e.getLocalizedMessage(), DEFAULT_DELAY_MS);
                    }
                }
            }).start();
        }
        catch (Exception e) {

            // Dismisses the busy dialog only if this call showed it before the failure.
            if (showingBusyDialog) {

                applySecureFlag(false);
            }

            showErrorDelayed(e, errorMessageId);

            failAfterDelay(2002, e.getLocalizedMessage(), DEFAULT_DELAY_MS);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Builds a modal alert that can't be dismissed by touching outside; the reference is kept so
     * onActivityResult can close it.
     */
    protected void showObscureWindowAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        builder.setTitle(R.string.obscure_window_alert_title);
        builder.setMessage(R.string.obscure_window_alert_message);
        builder.setPositiveButton(R.string.obscure_window_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Request code 0 closes the obscured-window alert and allows it to appear again. This assumes
     * an alert was created before.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            alertDialog.dismiss();
            obscureAlertShown = false;
        }
    }

    protected Stopwatch getTimer() {

        return timer;
    }

    /**
     * Reads the data store type recorded for this authenticator, reporting "None" when storage has
     * nothing.
     */
    protected String getDataStoreType() throws SecurityFactoryException, FileNotFoundException {

        String type = StorageUtils.readKey(getContext(), getAuthenticatorId());

        return (type == null ? "None" : type);
    }

    /**
     * Finishes a successful capture. STANDARD clears stored extension keys and resets attempt
     * counters, ignoring storage errors. Other types encrypt the challenge into the result, and an
     * encryption failure aborts with code 2002. The result then gets a token and elapsed time, is
     * persisted, and is reported as a registration or an authentication.
     */
    protected void completeCapture(long delayMs) {

        if (getType() == Authenticator.Type.STANDARD) {

            clearExtensions();

            attempts = 0;

            try {

                StorageUtils.getStorage(getContext()).resetAttempts(getAuthenticatorId());

            } catch (Exception ignored) {

            }

        }
        else {

            // The encryptor reads challengeData, authData and the extensions and writes its output
            // into the result bundle.
            try {

                dataEncryptor.encryptWithVerify(challengeData, authData, getExtensions(), getResult());
            }
            catch (Exception e) {

                showErrorDelayed(e, errorMessageId);

                failAfterDelay(2002, e.getLocalizedMessage(), DEFAULT_DELAY_MS);

                return;
            }
        }

        // The token is the current wall-clock time in milliseconds as a decimal string.
        getResult().putString("token", String.valueOf(System.currentTimeMillis()));
        timer.putElapsed(resultBundle);
        StorageUtils.saveBundle(getActivity(), "extensions", resultBundle);

        if (isRegistration()) {

            String keyId = getKeyAlias();

            // The message delay is offset by DEFAULT_DELAY_MS: 500 becomes 0, and a 0 ms
            // completion becomes -500.
            notifyRegisterComplete(getHandlerId(), keyId, resultBundle, delayMs - DEFAULT_DELAY_MS);
        }
        else {

            notifyAuthenticateComplete(getHandlerId(), getKeys(), resultBundle, delayMs - DEFAULT_DELAY_MS);
        }

        // Only STANDARD calls the callback here; other types finish through the
        // TERMINATE_UI_ACTION broadcast in the event listener.
        if (getType() == Authenticator.Type.STANDARD) {

            if (callback != null) {

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        callback.onCaptureComplete(getResult());
                    }
                }, delayMs);
            }
        }
    }

    /**
     * Resets the per-subclass counter in PasscodePrefs; the storage-side counter is reset
     * separately through resetAttempts.
     */
    protected void clearAttempts() {

        PasscodePrefs.putInt(getContext(), getAttemptKey(), 0);
    }

    protected void clearVerifyAttempts() {
        PasscodePrefs.putInt(getContext(), getVerifyAttemptKey(), 0);
    }

    /**
     * Removes the encrypted-capture entries from the persisted "extensions" bundle so a later
     * capture can't reuse them.
     */
    public void clearExtensions() {

        final String [] KEYS = new String[] {"capture.schemeId", "capture.iv",
                "capture.data", "capture.cdek"};

        StorageUtils.removeKeys(getActivity(), "extensions", KEYS);
    }

    /**
     * Sends the keys result once, then closes the messaging gate so later outcomes are suppressed.
     */
    protected void notifyAuthenticateComplete(String handlerId, String[] keys, Bundle result, long delay) {
        if (isMessagingEnabled()) {
            Log.d("fingerfragment","notifyAuthenticateComplete.");
            BaseAuthenticator.sendKeysMessage(handlerId, keys, result, delay);
            setMessagingEnabled(false);
        }
    }

    protected void notifyRegisterComplete(String handlerId, String keyAlias, Bundle result, long delay) {
        if(isMessagingEnabled()) {
            Log.d("fingerfragment","notifyRegisterComplete.");
            BaseAuthenticator.sendStringMessage(handlerId, keyAlias, result, delay);
            setMessagingEnabled(false);
        }
    }

    /**
     * Unlike the completion notifications, this leaves messaging enabled, so each failed attempt
     * can be reported.
     */
    protected void notifyVerificationAttemptFailed(String handlerId, Bundle bundle, long delay) {
        if(isMessagingEnabled()) {
            Log.d("fingerfragment","notifyVerificationAttemptFailed.");
            BaseAuthenticator.sendBundleMessage(handlerId, bundle, delay);
        }
    }

    protected void notifyFailed(String handlerId, int error, String message, long delay) {
        notifyFailedWithMessaging(handlerId, error, message, delay, true);
    }

    /**
     * Sends the error only if messaging is open. Afterwards the gate is set to the opposite of the
     * flag: true closes it, and false leaves it open for further messages.
     */
    protected void notifyFailedWithMessaging(String handlerId, int error, String message, long delay, boolean setMessagingEnabled) {

        if(isMessagingEnabled()) {
            Log.d("fingerfragment","notifyFailed. SetMessagingEnabled " + !setMessagingEnabled );
            BaseAuthenticator.sendErrorMessage(handlerId, error, message, delay);
            setMessagingEnabled(!setMessagingEnabled);
        }
    }

    /**
     * Sends the terminate message with the given delay, then closes the messaging gate.
     */
    protected void notifyTerminate(long delay) {
        if(isMessagingEnabled()) {
            Log.d("fingerfragment","notifyTerminateComplete.");
            BaseAuthenticator.sendTerminateMessage(delay);
            setMessagingEnabled(false);
        }
    }

    /**
     * Vibrates for 200 ms when an activity and a vibrator exist.
     */
    @SuppressLint("MissingPermission")
    protected void vibrate() {

        Activity activity = getActivity();

        if (activity != null) {

            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

            if ((v != null) && v.hasVibrator()) {

                v.vibrate(200L);
            }
        }
    }

    /**
     * Managed means a host component drives visibility and completion; when arguments are absent
     * the fragment counts as unmanaged.
     */
    protected boolean isManaged() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getBoolean(EXTRA_MANAGED);
        }

        return false;
    }

    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }

    protected String getKeyAlias() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getString(EXTRA_KEY);
        }

        return null;
    }

    /**
     * Parses the argument string as an enum constant name; a missing or unknown name returns null,
     * which matches neither type branch in doAuthenticate.
     */
    public Authenticator.Type getType() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            String type = arguments.getString(EXTRA_TYPE);

            if (type != null) {

                try {

                    return Authenticator.Type.valueOf(type);
                }
                catch (IllegalArgumentException e) {

                    return null;
                }
            }
        }

        return null;
    }

    public Authenticator.Factor getFactor() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            String factor = arguments.getString(EXTRA_FACTOR);

            if (factor != null) {

                try {

                    return Authenticator.Factor.valueOf(factor);
                }
                catch (IllegalArgumentException e) {

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Returns the extensions bundle from the arguments itself, not a copy, so handleAuthStatus
     * writes into it and later extension reads see those values.
     */
    protected Bundle getExtensions() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getBundle(EXTRA_EXTENSIONS);
        }

        return null;
    }

    protected String[] getKeys() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getStringArray(EXTRA_KEYS);
        }

        return null;
    }

    protected boolean isRegistration() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getBoolean(EXTRA_REGISTRATION, false);
        }

        return false;
    }

    /**
     * Registers the broadcast listener on every attach. Unmanaged fragments also require the
     * activity to implement CaptureCallback, and attaching to any other activity fails with
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        destroyed = false;

        eventListener = createEventListener();

        AuthBroadcastManager.getInstance(getActivity()).register(eventListener);

        if (isManaged()) {

            return;
        }

        try {

            callback = (CaptureCallback) activity;
        }
        catch (ClassCastException e){

            throw new ClassCastException(activity.toString() + " must implement CaptureCallback");
        }
    }

    /**
     * Opens the messaging gate each time the view is created, so a recreated fragment can report
     * again.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setMessagingEnabled(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Closes the gate and marks the fragment destroyed so pending threads and broadcasts stop
     * acting, then unregisters the listener.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        setMessagingEnabled(false);

        destroyed = true;

        if (eventListener != null) {

            AuthBroadcastManager.getInstance(getActivity()).unregister(eventListener);
        }
    }

    /**
     * Each start clears the cancelled flag and restarts the stopwatch whose elapsed time is put
     * into the result.
     */
    @Override
    public void onStart() {

        super.onStart();

        cancelled = false;

        timer.start();

        if (!isManaged()) {

            onCaptureStart();
        }

        // The obscured-touch check runs only when AuthFlags reports ready.
        obscureCheckEnabled = AuthFlags.getInstance().isReady();

        if (obscureCheckEnabled) {
            registerTouchListener();
        }
    }

    /**
     * Identifier used for storage attempt counters, locks and the data store type record.
     */
    public String getAuthenticatorId() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getString(EXTRA_ID);
        }

        return null;
    }

    protected String getHandlerId() {

        Bundle arguments = getArguments();

        if (arguments != null) {

            return arguments.getString(EXTRA_HANDLER_ID);
        }

        return null;
    }

    protected Bundle getResult() {

        return resultBundle;
    }

    /**
     * Maximum attempts come from the "lock.max.attempts" extension and default to 5.
     */
    protected int getMaxAttempts() {

        return getIntExtension("lock.max.attempts", DEFAULT_MAX_ATTEMPTS);
    }

    /**
     * Used as the visibility signal for managed pages. Becoming visible starts the capture once
     * the view is ready; becoming hidden only notifies the subclass.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;

        if (visible) {

            if (isViewReady()) {

                onVisibilityChanged(true);
                onCaptureStart();
            }
            else {

                // When the view isn't ready yet, a worker thread polls every 500 ms until it is
                // ready, the page is hidden, or the fragment is destroyed.
                new Thread(new Runnable() {

                    public void run() {

                        try {

                            while (menuVisible && !destroyed && !isViewReady()) {

                                synchronized (waitLock) {

                                    waitLock.wait(500);
                                }
                            }
                        } catch (Exception e) {

                            Log.e("DAON","THREAD: " + e.getMessage());
                        }

                        // The final check runs on the handler thread and repeats the conditions,
                        // because the loop may have ended by hiding, destruction or an exception.
                        handler.post(new Runnable() {

                            public void run() {

                                if (menuVisible && !destroyed && isViewReady()) {

                                    onVisibilityChanged(true);
                                    onCaptureStart();
                                }
                            }
                        });
                    }
                }).start();
            }

        } else if (isViewReady()) {

            onVisibilityChanged(false);
        }
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    /**
     * True only when the fragment is added, not detached, not being removed and visible.
     */
    public boolean isViewReady() {
        return isAdded() && !isDetached() && !isRemoving() && isVisible();
    }

    /**
     * Maps the symbolic delay to milliseconds: NONE 0, DEFAULT 500, SHORT 1500, MEDIUM 2500, LONG
     * 3500; any other value falls back to 500.
     */
    protected int getDelayMillis(Delay delay) {

        int delayMs;

        switch (delay) {
            case NONE:
                delayMs = 0;
                break;
            case DEFAULT:
                delayMs = DEFAULT_DELAY_MS;
                break;
            case SHORT:
                delayMs = 1500;
                break;
            case MEDIUM:
                delayMs = 2500;
                break;
            case LONG:
                delayMs = 3500;
                break;
            default:
                delayMs = DEFAULT_DELAY_MS;
        }

        return delayMs;
    }

    /**
     * Getting human readable message base on the status code.
     *
     * @param statusCode - the status code, or -1 if not set.
     * @param defaultMessage - the status code used when statusCode is -1.
     * @return the human readable string base on the status code.
     */
    protected String getStatusMessage(int statusCode, int defaultMessage) {

        return statusMessages.getErrorMessage(getContext(), (statusCode == -1 ? defaultMessage: statusCode));
    }

    /**
     * Displays the set message resource on screen. Does nothing if messageId
     * is zero.
     *
     * @param messageId the resource id of the message.
     */
    protected void showMessage(int messageId) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                showMessageResource(messageId, false);
            }
        });
    }

    /**
     * Displays the set message resource on screen. Does nothing if messageId
     * is zero.
     *
     * @param messageId the resource id of the message.
     */
    protected void showMessageResource(int messageId, boolean indefinite) {

        if ((messageId != 0) && (getActivity() != null)) {

            showSnackbar(getString(messageId), indefinite);
        }
    }

    /**
     * Displays the message on screen. Does nothing if the message is empty.
     * 
     * @param message the message to display
     */
    protected void showSnackbar(String message, boolean indefinite) {

        if (message != null && message.length() > 0 && getActivity() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message,
                    (indefinite) ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
            TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(5);  // show multiple line
            snackbar.show();
        }
    }

    /**
     * Records a failed attempt, using the default delay.
     *
     * @param extensions - the extensions passed on with the attempt.
     */
    protected void retryAttempt(Bundle extensions) {

        handleAttempt(extensions, DEFAULT_DELAY_MS);
    }

    protected void retryAttemptWithDelay(Bundle extensions, Delay delay) {

        handleAttempt(extensions, getDelayMillis(delay));
    }

    protected void onStatusChanged(int statusCode, boolean hasMethods) {

        // Override where needed.
    }

    /**
     * Merges a status broadcast into the extensions, then reads the status codes and remaining
     * retries. Missing codes fail with code 2; zero retries fails with code 2003; anything else
     * shows a retry message.
     */
    public void handleAuthStatus(@NonNull Bundle extensions) {

        // Merging first lets the getIntExtension calls below read the broadcast's values, which
        // must be strings to be parsed.
        getExtensions().putAll(extensions);

        int newAuthStatusCode = getIntExtension("authStatusCode", -1);
        int oldAuthStatusCode = getIntExtension("authStatusCode.verify", -1);

        // At least one of the two status codes must be present.
        if ((newAuthStatusCode == -1) && (oldAuthStatusCode == -1)) {

            failAfterDelay(2, "ADoS Authentication Status Codes are missing.", DEFAULT_DELAY_MS);

            return;
        }

        int retriesRemaining = getIntExtension("retriesRemaining", -1);
        // The verify code wins when present. For example, verify -1 and new 12 gives message 12,
        // while verify 7 and new 12 gives 7.
        String message = getStatusMessage(oldAuthStatusCode, newAuthStatusCode);

        // A missing retriesRemaining reads as -1, so it is not treated as exhausted and shows the
        // "try again" variant.
        if (retriesRemaining == 0) {

            failAfterDelay(2003, getMaxAttemptsMessage(message), DEFAULT_DELAY_MS);
        }
        else {

            showFailureMessage(retriesRemaining, message);
        }
    }

    protected String getMaxAttemptsMessage(String message) {

        return message + "\n" + getContext().getString(R.string.authenticator_max_attempts);
    }

    protected void failAfterDelay(int error, String message, long delay) {
        failCapture(error, message, delay, true);
    }

    /**
     * Records the error in the result and persists it with elapsed time when an activity exists.
     * It then sends the error message using the same 500 ms offset as completions. Finally, the
     * callback, if any, is posted after the full delay.
     */
    protected void failCapture(final int error, final String message,  long delay, boolean broadcast) {

        getResult().putInt("info.error.code", error);
        getResult().putString("info.error.message", message);

        if (resultBundle != null && getActivity() != null) {

            timer.putElapsed(resultBundle);

            StorageUtils.saveBundle(getActivity(), "extensions", resultBundle);
        }

        // The broadcast flag decides whether this failure closes the messaging gate.
        notifyFailedWithMessaging(getHandlerId(), error, message, delay - DEFAULT_DELAY_MS, broadcast);

        if (callback != null) {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    callback.onCaptureFailed(getResult(), error, message);
                }
            }, delay);
        }
    }

    protected void failWithDelay(int error, final String message,  Delay delay) {

        failCapture(error, message, getDelayMillis(delay), true);
    }


    protected void failWithDelayed(int error, final String message,  Delay delay, boolean broadcast) {

        failCapture(error, message, getDelayMillis(delay), broadcast);
    }


    /**
     * Marks the capture as cancelled and fails immediately with code 5 and no message; the message
     * delay becomes -500.
     */
    public void abort() { 

        cancelled = true;
        
        failAfterDelay(5, null, 0L);
    }

    protected void retry() {

        runAuthentication(0, 0);
    }

    /**
     * Extensions hold strings, so numeric values are parsed; a non-numeric string throws
     * NumberFormatException. A missing key or missing extensions bundle returns the default.
     */
    public int getIntExtension(String key, int defaultValue) {
        Bundle extensions = getExtensions();
        int result = defaultValue;
        if (extensions != null) {
            String stringValue = extensions.getString(key);
            if (stringValue != null) {
                // Same string-parsing rule applies to the float, double and boolean variants
                // below; Boolean.valueOf yields true only for "true", ignoring case.
                result = Integer.valueOf(stringValue);
            }
        }
        return result;
    }

    public float getFloatExtension(String key, float defaultValue) {
        Bundle extensions = getExtensions();
        float result = defaultValue;
        if (extensions != null) {
            String stringValue = extensions.getString(key);
            if (stringValue != null) {
                result = Float.valueOf(stringValue);
            }
        }
        return result;
    }

    public double getDoubleExtension(String key, double defaultValue) {
        Bundle extensions = getExtensions();
        double result = defaultValue;
        if (extensions != null) {
            String stringValue = extensions.getString(key);
            if (stringValue != null) {
                result = Double.valueOf(stringValue);
            }
        }
        return result;
    }

    public boolean getBooleanExtension(String key, boolean defaultValue) {

        Bundle extensions = getExtensions();

        boolean result = defaultValue;

        if (extensions != null) {

            String stringValue = extensions.getString(key);

            if (stringValue != null) {

                result = Boolean.valueOf(stringValue);
            }
        }

        return result;
    }

    /**
     * Returns the default both when the extensions bundle is missing and when the key is absent.
     */
    public String getStringExtension(String key, String defaultValue) {

        Bundle extensions = getExtensions();

        String result = defaultValue;

        if (extensions != null) {

            result = extensions.getString(key, defaultValue);
        }

        return result;
    }

    /**
     * True only when a string value is stored under the key; non-string values are not counted.
     */
    public boolean hasExtension(String key) {

        Bundle extensions = getExtensions();

        return ((extensions != null) && (extensions.getString(key) != null));
    }

    public void setMessagingEnabled(boolean messagingEnabled) {
        this.messagingEnabled = messagingEnabled;
    }

    protected void showFailureMessage(int retriesRemaining, String message) {

        showRetryMessage(retriesRemaining, message);
    }

    /**
     * Appends a retry hint: the singular string for one retry left, a formatted count for more (3
     * gives the plural text with 3), and "try again" for zero or negative values.
     */
    protected void showRetryMessage(int retriesRemaining, String message) {

        if (retriesRemaining > 0) {

            if (retriesRemaining == 1) {

                message += "\n" + getContext().getString(R.string.retry_remaining);
            }
            else {

                message += "\n" + getContext().getString(R.string.retries_remaining, retriesRemaining);
            }
        }
        else {

            message += "\n" + getResources().getString(R.string.try_again);
        }
        
        showSnackbar(message, false);
    }

    /**
     * Posts through the handler so it can be called from the key-generation worker thread; only
     * the message resource is displayed.
     */
    protected void showErrorDelayed(final Exception e, final int messageId) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                showMessageResource(messageId, false);
            }
        });
    }

    /**
     * PERMANENT and MAX_ATTEMPTS map to messages; TEMPORARY leaves id 0, so nothing is shown here
     * and the temporary lock text comes through the failure message instead.
     */
    protected void showLockState(LockInfo lockInfo) {

        int messageId = 0;

        // The empty default branch keeps messageId at 0 for TEMPORARY.
        switch (lockInfo.getLockState()) {

            case PERMANENT:
                messageId = R.string.authenticator_locked;
                break;
            case MAX_ATTEMPTS:
                messageId = R.string.authenticator_max_attempts;
                break;
            default:
        }

        showMessageResource(messageId, false);
    }

    /**
     * Increments the persisted verify counter and mirrors it into the result's attempts entry.
     */
    protected void updateVerifyAttempts() {

        verifyAttempts = incrementVerifyAttempts();
        getResult().putInt("info.attempts", verifyAttempts);
    }

    /**
     * Read-increment-write on PasscodePrefs under the subclass key. The returned count persists
     * across fragment instances until cleared.
     */
    protected int incrementAttempts() {

        int attempts;

        String key = getAttemptKey();
        attempts = PasscodePrefs.getInt(getContext(), key);
        attempts++;
        PasscodePrefs.putInt(getContext(), key, attempts);

        return attempts;
    }
    
    protected int incrementVerifyAttempts() {
        int verifyAttempts;

        String key = getVerifyAttemptKey();
        verifyAttempts = PasscodePrefs.getInt(getContext(), key);
        verifyAttempts++;
        PasscodePrefs.putInt(getContext(), key, verifyAttempts);

        return verifyAttempts;
    }
    
    /**
     * Returns true, and zeroes the persisted attempt count, when storage reports a temporary or
     * permanent lock for this authenticator. If reading the lock throws, the PERMANENT default
     * applies.
     */
    protected boolean resetLockedAttempts() {
        Authenticator.Lock lock = Authenticator.Lock.PERMANENT;
        
        try {
                // Reads the lock only: recordFailedAttempt records a lockout and is for the last attempt.
                lock = StorageUtils.getStorage(getContext()).getKeyLock(getAuthenticatorId());
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        // After a lock the counter restarts, so the next round of attempts after unlocking counts
        // from zero.
        if (lock == Authenticator.Lock.TEMPORARY || lock == Authenticator.Lock.PERMANENT) {
            PasscodePrefs.putInt(getContext(), getAttemptKey(), 0);
            return true;
        }

        return false;
        

    }
    
    /**
     * Records one failed attempt: the shared and persisted counters increase, and attempt info
     * goes into a copy of the extensions. Below the limit it only reports the attempt. At the
     * limit it asks storage to record the failure, reports the lock status, and fails the capture
     * with a lock-specific code and message.
     */
    protected void handleAttempt(Bundle extensions, int delayMs) {

        globalAttempts++;
        attempts = incrementAttempts();

        // Passes the attempt count to isLastWarning; with the default maximum of 5, the third
        // attempt is the warning.
        onStatusChanged(attempts, isLastWarning(attempts));

        getResult().putInt("info.attempts", attempts);

        Bundle retryExtensions = new Bundle();

        if (extensions != null) {

            retryExtensions.putAll(extensions);
        }

        putAttemptInfo(retryExtensions);

        // Equality means only the attempt that reaches the maximum triggers lock handling; with
        // max 5, attempts 1 to 4 take the else branch.
        if (attempts == getMaxAttempts()) {

                try {
                    Authenticator.Lock lock;

                    // Storage decides the lock outcome; TEMPORARY also needs the lock length in
                    // seconds for the message and extensions.
                    lock = StorageUtils.getStorage(getContext()).recordFailedAttempt(getAuthenticatorId());
                    int tmpLockTime = -1;

                    if (lock == Authenticator.Lock.TEMPORARY)
                        tmpLockTime = StorageUtils.getStorage(getContext()).getLockSeconds(getAuthenticatorId());

                    putLockStatus(retryExtensions, lock, tmpLockTime);
                    notifyVerificationAttemptFailed(getHandlerId(), retryExtensions, 0);

                    // MAX_ATTEMPTS without a storage lock records locked as false and fails with
                    // code 2003; storage errors fail with 2001.
                    boolean locked = (lock == Authenticator.Lock.TEMPORARY || lock == Authenticator.Lock.PERMANENT);

                    getResult().putBoolean("info.locked", locked);

                    String lockMessage;

                    if (lock == Authenticator.Lock.TEMPORARY) {

                        showLockState(new LockInfo(LockState.TEMPORARY, tmpLockTime));

                        lockMessage = getString(R.string.authenticator_locked_temp, tmpLockTime);

                        // Both lock kinds fail with code 7, differing only in the message text.
                        failAfterDelay(7, lockMessage, delayMs);

                    }
                    else if (lock == Authenticator.Lock.PERMANENT) {

                        showLockState(new LockInfo(LockState.PERMANENT));

                        lockMessage = getString(R.string.authenticator_locked);

                        failAfterDelay(7, lockMessage, delayMs);
                    }
                    else {

                        showLockState(new LockInfo(LockState.MAX_ATTEMPTS));

                        failAfterDelay(2003, getString(R.string.authenticator_max_attempts), delayMs);
                    }

                } catch (Exception e) {
                    failAfterDelay(2001, e.getLocalizedMessage(), delayMs);
                }
        }
        else {

            notifyVerificationAttemptFailed(getHandlerId(), retryExtensions, 0);
        }
        
        // Runs on every attempt, so an existing lock resets the in-memory count as well as the
        // persisted one.
        if (resetLockedAttempts())
            attempts = 0;
    }

    /**
     * Overrides the UNLOCKED status written by putAttemptInfo, adding the seconds for a temporary
     * lock.
     */
    protected void putLockStatus(Bundle extensions, Authenticator.Lock lock, int tmpLockTime) {

        extensions.putString("lockStatus", lock.toString());

        if (lock == Authenticator.Lock.TEMPORARY) {

            extensions.putInt("tempLockSeconds", tmpLockTime );
        }
    }

    /**
     * Describes the current attempt for the handler message; the lock status starts as UNLOCKED.
     */
    protected void putAttemptInfo(Bundle extensions) {

        extensions.putInt("attempt", attempts);
        // For example, attempt 2 with max 5 reports 3 remaining.
        extensions.putInt("attemptsRemaining", getMaxAttempts() - attempts);
        extensions.putInt("globalAttempt", globalAttempts);
        extensions.putString("lockStatus", Authenticator.Lock.UNLOCKED.toString());
    }

    protected String getAttemptKey() {

        return "";
    }

    /**
     * True only when the maximum exceeds 3 and the given count equals 3.
     */
    protected boolean isLastWarning(int remainingAttempts) {

        int maxAttempts = getMaxAttempts();

        return ((maxAttempts > 3) && (remainingAttempts == 3));
    }

    /**
     * Implemented by the host activity of unmanaged fragments; both methods receive the shared
     * result bundle.
     */
    public interface CaptureCallback {

        void onCaptureComplete(Bundle result);
        void onCaptureFailed(Bundle result, int error, String message);
    }

}
