/*
 * Drives one authentication session: it resolves the capture activity and fragment classes, stores
 * lock and sign-timeout settings from the caller's extensions Bundle, then either launches the
 * capture activity or returns a CaptureFragment. Each session registers an Android Handler under a
 * numeric id in a static, size-capped registry. The static send methods post to that Handler by
 * id, and ResultHandler turns message codes 0 to 3 into listener calls. Keys live in EC
 * KeyStoreManager instances picked by a location string, and lock state sits in StorageUtils
 * storage keyed by getId(). initialize or configure must run first, because they set the context.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.AuthBroadcastManager;
import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.crypto.SecureCipher;
import com.qualevik.sdk.crypto.SecureCipherFactory;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.NoSuchPaddingException;

public abstract class BaseAuthenticator implements Authenticator {
    /**
     * Key under which StorageUtils keeps the info Bundle; each authenticate and getCaptureFragment
     * call clears it at its start, and getInfo loads it.
     */
    public static final String extensionsKey = "extensions";

    private Class activityClass;
    private Context context;
    /**
     * Activity launched by createIntent; configure falls back to CaptureActivity when none is
     * given, so it is non-null after configure.
     */
    private Class captureActivity;
    private Class fragmentClass;
    /**
     * Id of the Handler most recently registered by this instance; each registerHandler call
     * replaces it, and it is sent to the capture UI as extra.handler.id.
     */
    private String handlerId;
    /**
     * Shared by all instances and set only by completeCapture; sendTerminateMessage dereferences
     * it, so completeCapture must have run before that call.
     */
    static Handler terminateHandler;

    /**
     * Result Handlers by id, shared across instances and capped at 20 entries; once an id is
     * evicted, later send calls for that id do nothing.
     */
    static private Map<String, Handler> handlerRegistry = newLruMap(20);
    /**
     * Source of handler ids; it is incremented before use, so the first id issued in a process is
     * 1.
     */
    private final static AtomicLong idCounter = new AtomicLong(0);

    /**
     * Builds an access-ordered LinkedHashMap. With maxSize 20 the initial capacity is 20*10/7 =
     * 28. Because accessOrder is true, each get moves its entry to the newest end, so the entry
     * dropped on the 21st put is the one least recently read or written.
     */
    private static <K, V> Map<K,V> newLruMap(final int maxSize) {
        return new LinkedHashMap<K, V>( maxSize * 10 / 7, 0.7f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Posts code 0 to the terminate handler, which calls the CompletionCallback given to
     * completeCapture; a delay below 1 ms sends at once, otherwise the message is queued for delay
     * milliseconds.
     */
    static public void sendTerminateMessage(final long delay) {
        Message msg = terminateHandler.obtainMessage(0, null);
        if (delay < 1L) {
            msg.sendToTarget();
        } else {
            terminateHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Posts code 2 with errorId in both arg1 and arg2 and the text as obj; ResultHandler reads
     * arg1. A null or unregistered id drops the message silently.
     */
    static public void sendErrorMessage(String handlerId, int errorId, String errorMessage, final long delay) {
        if (handlerId != null) {
            Handler handler = handlerRegistry.get(handlerId);
            if(handler != null) {
                Message msg = handler.obtainMessage(2, errorId, errorId, errorMessage);
                if (delay < 1L) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * Posts code 3 with the Bundle as obj, which ResultHandler passes to onResult; the id lookup
     * and delay rule match sendErrorMessage.
     */
    static public void sendBundleMessage(String handlerId, Bundle bundle, final long delay) {
        if (handlerId != null) {
            Handler handler = handlerRegistry.get(handlerId);
            if(handler != null) {
                Message msg = handler.obtainMessage(3, bundle);
                if (delay < 1L) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * Posts code 0 with the string as obj, which ResultHandler passes to onMessage.
     */
    static public void sendStringMessage(String handlerId, String string, Bundle bundle, final long delay) {
        if (handlerId != null) {
            Handler handler = handlerRegistry.get(handlerId);
            if(handler != null) {
                Message msg = handler.obtainMessage(0, string);
                if (delay < 1L) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * Wraps keys and bundle in a KeysPayload and posts it as code 1; ResultHandler hands only the
     * keys array to onKeys.
     */
    static public void sendKeysMessage(String handlerId, String[] keys, Bundle bundle, final long delay) {
        if (handlerId != null) {
            Handler handler = handlerRegistry.get(handlerId);
            if(handler != null) {
                KeysPayload payload = new KeysPayload(keys, bundle);
                Message msg = handler.obtainMessage(1, payload);
                if (delay < 1L) {
                    msg.sendToTarget();
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    }

    /**
     * Maps message codes to listener calls: 0 to onMessage, 1 to onKeys, 2 to onError with arg1 as
     * the code, 3 to onResult. It runs on the Looper thread of the Handler created in
     * registerHandler.
     */
    class ResultHandler implements Handler.Callback {
        Authenticator authenticator;
        Authenticator.AuthenticatorListener callback;

        public ResultHandler(Authenticator authenticator, Authenticator.AuthenticatorListener callback) {
            this.authenticator = authenticator;
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case 2:
                    callback.onError(authenticator, message.arg1, (String)message.obj);
                    return true;
                case 0:
                    callback.onMessage(authenticator, (String)message.obj);
                    return true;
                case 1:
                    KeysPayload payload = (KeysPayload)message.obj;
                    callback.onKeys(authenticator, payload.getKeys());
                    return true;
                case 3:
                    callback.onResult(authenticator, (Bundle)message.obj);
                    return true;
            }
            // Unknown codes return false, so the Handler falls back to its own handleMessage.
            return false;
        }
    }

    /**
     * Callback for completeCapture: code 0 from sendTerminateMessage triggers onComplete, and any
     * other code is left unhandled.
     */
    class TerminateHandler implements Handler.Callback {
        Authenticator.CompletionCallback listener;

        public TerminateHandler(Authenticator.CompletionCallback listener) {
            this.listener = listener;
        }

        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case 0:
                    this.listener.onComplete();
                    return true;
            }
            return false;
        }
    }

    /**
     * Overwrites the named file in the app's private files directory; MODE_PRIVATE replaces any
     * earlier content rather than appending.
     */
    private void writeFile(String file, byte[] data) throws IOException {
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Reads a private file into a buffer sized from available(), using a single read call; an
     * empty file yields a zero-length array.
     */
    private byte[] readFile(String file) throws IOException {
        FileInputStream in = context.openFileInput(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[in.available()];
        try {
            in.read(buffer);
        } finally {
            out.close();
            in.close();
        }
        return buffer;
    }

    /**
     * Exact, case-sensitive match against the subclass's getAllowedFiles list.
     */
    private boolean isListedFile(String file) {
        String[] list = getAllowedFiles();
        for (String item : list) {
            if(file.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses between the fragment class and the activity class in the authenticate and
     * getCaptureFragment flows; when false, the prompt-based flows also store the keyStoreOrder
     * extension through StorageUtils.writeKey.
     */
    abstract protected boolean usesFragmentFlow() throws SecurityFactoryException, FileNotFoundException;
    abstract protected Class<?> getDefaultActivityClass();
    abstract protected Class<?> getDefaultFragmentClass();

    /**
     * Capture activity used when the ClassResolver supplies none; subclasses may override it.
     */
    protected Class<?> getDefaultCaptureClass() {
        return CaptureActivity.class;
    }

    /**
     * Runs each private file whose name starts with getId() or appears in getAllowedFiles through
     * SecureCipher.transform and writes the result back in place. Nothing happens when the cipher
     * reports itself unavailable. A failure on one file is logged and the loop continues, so the
     * other files are still processed. Because constructors reach this through configure, getId
     * and getAllowedFiles run before subclass field initializers.
     */
    protected void reencryptFiles() {
        SecureCipher secureCipher = SecureCipherFactory.create(this.context);
        if(secureCipher.isAvailable()) {
            String[] list = context.fileList();
            for (String entry : list) {
                if (entry.startsWith(getId()) || isListedFile(entry)) {
                    try {
                        byte[] data = readFile(entry);
                        byte[] newData = secureCipher.transform(data);
                        writeFile(entry, newData);
                    } catch (Exception e) {
                        Log.e("AuthSdk", "Failed to re-encrypt file: " + entry, e);
                    }
                }
            }
        }
    }

    protected Context getContext() {
        return context;
    }

    protected String generateUuid() {
        return UUID.randomUUID().toString();
    }

    protected String getHandlerId() {
        return handlerId;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start even when the stored context is not an
     * Activity, which Android requires for that case.
     */
    protected Intent createIntent() {
        Intent intent = new Intent(context, captureActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    protected Class getActivityClass() {
        return activityClass;
    }

    protected Class getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Leaves the context and classes null; initialize or configure must be called before any
     * method that uses them.
     */
    public BaseAuthenticator() {
    }

    /**
     * Configures with no resolved classes, so the activity and fragment classes stay null and the
     * capture activity is CaptureActivity.
     */
    protected BaseAuthenticator(Context context) {
        configure(context, null, null, null, null);
    }

    protected BaseAuthenticator(Context context, ClassResolver classResolver) {
        initialize(context, classResolver, null);
    }

    /**
     * Resolver results take precedence and the subclass defaults fill any null; classResolver must
     * not be null. Example: a resolver returning null for the fragment but a class for the capture
     * activity yields getDefaultFragmentClass() plus that capture class.
     */
    protected void initialize(Context context, ClassResolver classResolver, Bundle params) {

        //Get the correct class names for the modality. Use overrides from the client if specified
        Class activityClass = classResolver.getCaptureClass(getFactor(), getType());
        Class fragmentClass = classResolver.getFragmentClass(getFactor(), getType());
        Class captureClass = classResolver.getDefaultClass(getType());

        Class ac = activityClass != null ? activityClass : getDefaultActivityClass();
        Class fc = fragmentClass != null ? fragmentClass : getDefaultFragmentClass();
        Class cc = captureClass != null ? captureClass : getDefaultCaptureClass();

        configure(context, ac, fc, cc, params);
    }

    /**
     * The fields are assigned before reencryptFiles because it reads context; each call re-runs
     * the re-encryption pass over the matching files.
     */
    protected void configure(Context context, Class activityClass, Class fragmentClass, Class captureClass, Bundle params) {
        this.context = context;
        this.activityClass = activityClass;
        this.captureActivity = captureClass != null ? captureClass : CaptureActivity.class;
        this.fragmentClass = fragmentClass;

        reencryptFiles();
    }

    /**
     * Fills the extras shared by every launch path. extra.managed is set only for fragments
     * returned to the caller, so on the activity path the key is absent rather than false. getType
     * and getFactor must not return null, since toString is called on both.
     */
    protected void putLaunchExtras(Bundle bundle, Class<?> fragmentClass, Bundle extensions, boolean useFragment) {
        bundle.putSerializable("extra.fragment", fragmentClass);
        bundle.putBundle("extra.extensions", extensions);
        bundle.putString("extra.id", getId());
        bundle.putString("extra.handler.id", getHandlerId());
        bundle.putString("extra.type", getType().toString());
        bundle.putString("extra.factor", getFactor().toString());
        if(useFragment) {
            bundle.putBoolean("extra.managed", true);
        }
    }

    /**
     * Creates a Handler bound to the calling thread's Looper, so this must run on a thread that
     * has one, and listener callbacks will run there. Each call issues a fresh id and overwrites
     * handlerId; earlier registrations stay reachable by their own ids until the 20-entry registry
     * evicts them.
     */
    protected void registerHandler(Authenticator.AuthenticatorListener listener) {
        Handler handler = new Handler(new ResultHandler(this, listener));
        this.handlerId = new Long(this.idCounter.incrementAndGet()).toString();
        this.handlerRegistry.put(getHandlerId(), handler);
    }

    /**
     * Launches the capture activity in registration mode: extra.key carries the prompt,
     * extra.registration is true, and the class chosen by the caller travels in extra.fragment.
     */
    protected void startActivityForRegistration(Class<?> fragmentClass, String prompt, Bundle extensions, AuthenticatorListener callback) {
        Bundle extras = new Bundle();
        putLaunchExtras(extras, fragmentClass, extensions, false);
        extras.putString("extra.key", prompt);
        extras.putBoolean("extra.registration", true);

        Intent intent = createIntent();
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Keeps only aliases whose key is valid in the keystore picked by each entry's user id, which
     * getKeyStore uses as its location, with null meaning Software. If no alias remains, error
     * 2005 goes straight to the callback and nothing is launched. Example: three entries with one
     * valid key launch with a one-element extra.keys.
     */
    protected void startActivityForKeys(Class<?> fragmentClass, Authenticator.KeyEntry[] entries, Bundle extensions, AuthenticatorListener callback) throws SecurityFactoryException, IOException, CertificateException {
        List<String> keys = new ArrayList<String>();
        for (KeyEntry entry : entries) {
            KeyStoreManager keyStoreManager = getKeyStore(entry.getUserId());
            if(keyStoreManager.isKeyValid(entry.getKeyAlias())) {
                keys.add(entry.getKeyAlias());
            }
        }
        if (keys.isEmpty()) {
            callback.onError(this, 2005, "No keys");
        } else {
            Bundle extras = new Bundle();
            putLaunchExtras(extras, fragmentClass, extensions, false);

            extras.putStringArray("extra.keys", keys.toArray(new String[0]));

            Intent intent = createIntent();
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    /**
     * Registration entry point. The handler is registered and the info Bundle cleared before the
     * lock check. The caller's lock settings are stored before isLocked reads them, so a lock
     * result already reflects this call's extensions. A lock is reported through onError with code
     * 7, and the temporary-lock message includes the remaining seconds. An unavailable
     * authenticator throws instead.
     */
    @Override
    public void authenticate(String prompt, Bundle extensions, AuthenticatorListener listener) throws Exception {
        if (isAvailable()) {
            registerHandler(listener);
            StorageUtils.clearBundle(getContext(), extensionsKey);

            applyLockSettings(extensions);

            if (isLocked()) {
                String errorMsg;
                if (StorageUtils.getStorage(context).getKeyLock(getId()) == Lock.TEMPORARY) {
                    int remaining = StorageUtils.getStorage(context).getLockSeconds(getId());
                    errorMsg = context.getString(R.string.authenticator_locked_temp, remaining);
                } else {
                    errorMsg = context.getString(R.string.authenticator_locked);
                }
                listener.onError(this, 7, errorMsg);
            } else {
                Class fragmentClass = null;
                // In the activity flow the requested keystore order is stored under getId() before
                // launch, and activityClass is sent as the class to host.
                if (usesFragmentFlow()) {
                    fragmentClass = this.fragmentClass;
                } else {
                    StorageUtils.writeKey(context, getId(), getKeyStoreOrder(extensions));
                    fragmentClass = activityClass;
                }
                startActivityForRegistration(fragmentClass, prompt, extensions, listener);
            }
        } else {
            throw new Exception("Not supported");
        }
    }

    /**
     * Because terminateHandler is static, a later completeCapture on any instance replaces this
     * callback before it fires.
     */
    @Override
    public void completeCapture(boolean success, @Nullable Bundle extras, CompletionCallback completionCallback) {
        //Set a handler on the completion callback to wait for the notification from the capture UI
        this.terminateHandler = new Handler(new TerminateHandler(completionCallback));

        //Send a broadcast asking the capture UI to terminate
        Bundle payload = new Bundle();
        payload.putBoolean("AuthSuccess", success);
        payload.putString("ExtHandleId", getHandlerId());

        // putAll runs after the two fixed entries, so an extras entry named AuthSuccess or
        // ExtHandleId overrides them.
        if(extras != null) {
            payload.putAll(extras);
        }

        AuthBroadcastManager.getInstance(getContext()).send("TerminateUI", payload);
    }

    /**
     * Signing entry point. A reenroll extension first runs removeKeys on that alias, and an unlock
     * extension runs hasValidKey; only an exception from either ends the call early, propagating
     * to the caller. Lock handling then matches the prompt-based authenticate.
     */
    @Override
    public void authenticate(KeyEntry[] entries, Bundle extensions, final AuthenticatorListener listener) throws Exception {
        if(isAvailable()) {

            registerHandler(listener);
            StorageUtils.clearBundle(getContext(), extensionsKey);

            //Get the required replacement key if specified
            String reenrollTo = getReenrollValue(extensions);
            if(reenrollTo != null) {
                removeKeys(reenrollTo);
            }

            //Ensure that the key is valid if specified
            String unlockKey = getUnlockValue(extensions);
            if(unlockKey != null) {
                hasValidKey(unlockKey);
            }

            applyLockSettings(extensions);

            if (isLocked()) {
                String errorMsg;
                if(StorageUtils.getStorage(context).getKeyLock(getId()) == Lock.TEMPORARY) {
                    int remaining = StorageUtils.getStorage(context).getLockSeconds(getId());
                    errorMsg = context.getString(R.string.authenticator_locked_temp, remaining);
                } else {
                    errorMsg = context.getString(R.string.authenticator_locked);
                }
                listener.onError(this, 7, errorMsg);
            } else {
                // Unlike the prompt flow, no keystore order is written here; the flag only selects
                // which class is sent in extra.fragment.
                boolean useFragment = usesFragmentFlow();
                Class fragmentClass = useFragment ? this.fragmentClass : activityClass;
                startActivityForKeys(fragmentClass, entries, extensions, listener);
            }
        } else {
            throw new Exception("Not supported");
        }
    }

    @Override
    public boolean hasKey(String alias) {
        return hasKeyForUser(alias, null);
    }
    /**
     * Returns false instead of throwing when the keystore cannot be created or queried, so a
     * lookup failure reads the same as a missing key.
     */
    @Override
    public boolean hasKeyForUser(String alias, String userId) {
        try {
            return getKeyStore(userId).isKeyValid(alias);
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes alias from the keystore selected by userId and returns removeKey's result.
     */
    @Override
    public boolean createKey(String alias, String userId, boolean noOverwrite) throws SecurityFactoryException, IOException, CertificateException {
        return getKeyStore(userId).removeKey(alias);
    }

    /**
     * Delegates to createKey with a null user, so it acts on the Software keystore, passing
     * userPassword through as noOverwrite.
     */
    @Override
    public boolean deleteKey(String alias, boolean userPassword) throws SecurityFactoryException, IOException, CertificateException {
        return createKey(alias, null, userPassword);
    }

    /**
     * Signing happens only when the stored info holds a token timestamp in milliseconds; without
     * one the method returns null and nothing is signed.
     */
    @Override
    public byte[] signWithKey(String alias, String userId, byte[] data) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        String timeBased = getInfo().getString("token");

        if(timeBased != null) {
            // Example: token 1000 and stored timeout 500. At time 1600 the difference of 600
            // exceeds the timeout and a SignatureException is thrown; at 1500 the difference
            // equals the timeout and signing proceeds. A non-numeric token throws
            // NumberFormatException.
            long tokenTime = Long.valueOf(timeBased);
            long signTimeout = StorageUtils.getStorage(context).getSignTimeout(getId());
            long timeDiff = System.currentTimeMillis() - tokenTime;
            if(timeDiff > signTimeout) {
                throw new SignatureException(getContext().getString(R.string.signature_time_out));
            } else {
                KeyStoreManager keyStore = getKeyStore(userId);
                return keyStore.sign(alias, data);
            }
        }

        return null;
    }

    @Override
    public byte[] sign(String alias, byte[] data) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException {
        return signWithKey(alias, null, data);
    }

    /**
     * Fragment counterpart of startActivityForRegistration, with extra.managed set. newInstance
     * needs an accessible no-argument constructor, and the cast fails unless the class is a
     * CaptureFragment.
     */
    protected CaptureFragment createRegistrationFragment(Class<?> fragmentClass, String prompt, Bundle extensions, AuthenticatorListener callback) throws IllegalAccessException, InstantiationException {
        Bundle args = new Bundle();
        putLaunchExtras(args, fragmentClass, extensions, true);
        args.putString("extra.key", prompt);
        args.putBoolean("extra.registration", true);

        CaptureFragment fragment = (CaptureFragment) fragmentClass.newInstance();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same alias filtering as startActivityForKeys, but an empty result throws
     * FragmentInitializationException 2005 instead of calling the listener.
     */
    protected CaptureFragment createSigningFragment(Class<?> fragmentClass, KeyEntry[] entries, Bundle extensions, AuthenticatorListener callback) throws FragmentInitializationException, SecurityFactoryException, IOException, IllegalAccessException, InstantiationException, CertificateException {
        List<String> keys = new ArrayList<String>();
        for (KeyEntry entry : entries) {
            KeyStoreManager keyStoreManager = getKeyStore(entry.getUserId());
            if(keyStoreManager.isKeyValid(entry.getKeyAlias())) {
                keys.add(entry.getKeyAlias());
            }
        }
        if (keys.isEmpty()) {
            throw new FragmentInitializationException(2005, "No keys");
        } else {
            Bundle args = new Bundle();
            putLaunchExtras(args, fragmentClass, extensions, true);
            args.putStringArray("extra.keys", keys.toArray(new String[0]));

            CaptureFragment fragment = (CaptureFragment) fragmentClass.newInstance();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Fragment version of registration. Lock errors are thrown as code 7, with the remaining
     * seconds attached for a temporary lock. Any other exception, including the Not supported case
     * and instantiation failures, is wrapped as code 2007 with its localized message. A
     * FragmentInitializationException passes through unchanged.
     */
    @Override
    public CaptureFragment getCaptureFragment(String prompt, Bundle extensions, AuthenticatorListener callback) throws FragmentInitializationException {

        CaptureFragment fragment = null;

        try {
            if(isAvailable()) {
                registerHandler(callback);
                StorageUtils.clearBundle(getContext(), extensionsKey);
                applyLockSettings(extensions);

                if (isLocked()) {
                    if(StorageUtils.getStorage(context).getKeyLock(getId()) == Lock.TEMPORARY) {
                        int remaining = StorageUtils.getStorage(context).getLockSeconds(getId());
                        String errorMsg = context.getString(R.string.authenticator_locked_temp, remaining);
                        throw new FragmentInitializationException(7, errorMsg, remaining);
                    } else {
                        String errorMsg = context.getString(R.string.authenticator_locked);
                        throw new FragmentInitializationException(7, errorMsg);
                    }
                } else {
                    Class fragmentClass = null;
                    if (usesFragmentFlow()) {
                        fragmentClass = this.fragmentClass;

                    } else {
                        StorageUtils.writeKey(context, getId(), getKeyStoreOrder(extensions));
                        // On this path activityClass is instantiated as the fragment, so it must
                        // be a CaptureFragment subclass or the call ends in error 2007.
                        fragmentClass = activityClass;
                    }
                    fragment = createRegistrationFragment(fragmentClass, prompt, extensions, callback);
                }
            } else {
                throw new Exception("Not supported");
            }
        }  catch(FragmentInitializationException error) {
            throw error;
        }  catch(Exception error) {
            throw new FragmentInitializationException(2007, error.getLocalizedMessage());
        }

        return fragment;
    }

    /**
     * Fragment version of signing. It follows the same reenroll, unlock and lock steps as the
     * key-based authenticate, and the same error mapping as the prompt-based getCaptureFragment.
     */
    @Override
    public CaptureFragment getCaptureFragment(KeyEntry[] entries, Bundle extensions, AuthenticatorListener callback) throws FragmentInitializationException {

        CaptureFragment fragment = null;

        try {
            if(isAvailable()) {
                registerHandler(callback);
                StorageUtils.clearBundle(getContext(), extensionsKey);

                //Get the required replacement key if specified
                String reenrollTo = getReenrollValue(extensions);
                if(reenrollTo != null) {
                    removeKeys(reenrollTo);
                }

                //Ensure that the key is valid if specified
                String unlockKey = getUnlockValue(extensions);
                if(unlockKey != null) {
                    hasValidKey(unlockKey);
                }

                applyLockSettings(extensions);

                if (isLocked()) {
                    if(StorageUtils.getStorage(context).getKeyLock(getId()) == Lock.TEMPORARY) {
                        int remaining = StorageUtils.getStorage(context).getLockSeconds(getId());
                        String errorMsg = context.getString(R.string.authenticator_locked_temp, remaining);
                        throw new FragmentInitializationException(7, errorMsg, remaining);
                    } else {
                        String errorMsg = context.getString(R.string.authenticator_locked);
                        throw new FragmentInitializationException(7, errorMsg);
                    }
                } else {
                    boolean useFragment = usesFragmentFlow();

                    // Both branches build a signing fragment; the flag only decides whether
                    // fragmentClass or activityClass is instantiated.
                    if (useFragment) {
                        fragment = createSigningFragment(fragmentClass, entries, extensions, callback);
                    } else {
                        fragment = createSigningFragment(activityClass, entries, extensions, callback);
                    }
                }
            } else {
                throw new Exception("Not supported");
            }
        }  catch(FragmentInitializationException error) {
            throw error;
        }  catch(Exception error) {
            throw new FragmentInitializationException(2007, error.getLocalizedMessage());
        }

        return fragment;
    }

    /**
     * A null extensions Bundle leaves stored lock and timeout settings untouched. Otherwise all
     * three lock values go to putKey as given, so a missing entry is passed as null.
     */
    protected void applyLockSettings(Bundle extensions) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        if(extensions != null) {
            String maxUnlocks = extensions.getString("lock.max.unlocks");
            String suspensionInit = extensions.getString("lock.suspend.init");
            String suspensionInc = extensions.getString("lock.suspend.inc");

            StorageUtils.getStorage(context).putKey(getId(), maxUnlocks, suspensionInit, suspensionInc);

            setSignTimeout(extensions);
        }
    }

    @Override
    public byte[] getPublicKey(String alias) throws SecurityFactoryException, IOException, CertificateException {
        return getPublicKeyForUser(alias, null);
    }

    /**
     * Returns the encoded public-key bytes for alias from the keystore selected by userId.
     */
    @Override
    public byte[] getPublicKeyForUser(String alias, String userId) throws SecurityFactoryException, IOException, CertificateException {
        KeyStoreManager keyStore = getKeyStore(userId);
        PublicKey publicKey = keyStore.getPublicKey(alias);
        return publicKey.getEncoded();
    }

    /**
     * Delegates to the storage checkValue for this authenticator's id and the alias.
     */
    @Override
    public boolean hasValidKey(String alias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        return StorageUtils.getStorage(context).checkValue(getId(), alias);
    }

    /**
     * Default factor, which subclasses may override; the value feeds the ClassResolver lookups and
     * extra.factor.
     */
    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.UNSUPPORTED;
    }

    /**
     * Null when extensions is null or the reenroll entry is missing or not a String.
     */
    private String getReenrollValue(Bundle extensions) {
        String val = null;
        if(extensions != null) {
            String encoded = extensions.getString("reenroll");
            if (encoded != null) {
                val = encoded;
            }
        }

        return val;
    }

    /**
     * Null when extensions is null or the unlock entry is missing or not a String.
     */
    private String getUnlockValue(Bundle extensions) {
        String val = null;
        if(extensions != null) {
            String encoded = extensions.getString("unlock");
            if (encoded != null) {
                val = encoded;
            }
        }

        return val;
    }

    /**
     * Null when extensions is null or keyStoreOrder is missing, which leaves the choice of
     * keystore to getKeyStore's default.
     */
    protected String getKeyStoreOrder(Bundle extensions) {
        String val = null;
        if(extensions != null) {
            String keyStoreOrder = extensions.getString("keyStoreOrder");
            if (keyStoreOrder != null) {
                val = keyStoreOrder;
            }
        }

        return val;
    }

    /**
     * Delegates to the storage verifyKey for this id and alias and returns its result; the
     * key-based flows call it with the reenroll value.
     */
    @Override
    public boolean removeKeys(String alias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        return StorageUtils.getStorage(context).verifyKey(getId(), alias);
    }

    /**
     * The argument is used as the keystore location, defaulting to Software when null. Each call
     * builds a new EC request with useSpecifiedKeyStore set, so callers passing a user id select
     * the location by that string.
     */
    protected KeyStoreManager getKeyStore(String keyStoreOrder) throws SecurityFactoryException {
        String keyStoreLoc = keyStoreOrder != null ? keyStoreOrder : "Software";
        Bundle specifiedKeySotrage = new Bundle();
        specifiedKeySotrage.putString("key.property.algorithm", "EC");
        specifiedKeySotrage.putString("keyStoreOrder", keyStoreLoc);
        specifiedKeySotrage.putBoolean("useSpecifiedKeyStore", true);
        return SecureStorageFactory.createKeyStore(context, specifiedKeySotrage);
    }

    /**
     * Stores the raw sign.timeout string, null when absent; signWithKey compares the stored
     * timeout against a difference in milliseconds.
     */
    protected void setSignTimeout(Bundle extensions) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        if(extensions != null) {
            String signTimeout = extensions.getString("sign.timeout");
            StorageUtils.getStorage(context).putSignTimeout(getId(), signTimeout);
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so the method reports true without
     * checking.
     */
    protected boolean hasPermission(String permission) {
        boolean isValid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isValid = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return isValid;
    }

    /**
     * File names outside the getId() prefix that reencryptFiles must also process.
     */
    protected abstract String[] getAllowedFiles();

    /**
     * Cancel the authentication by asking the capture UI to close.
     */
    @Override
    public void cancel() {
        AuthBroadcastManager.getInstance(context).send("CancelAuthUI", null);
    }

    /**
     * Any lock state other than UNLOCKED counts as locked, and a storage error also reports
     * locked, so a failure blocks authentication rather than allowing it.
     */
    @Override
    public boolean isLocked() {
        try {
            // getKeyLock only reads the lock; recordFailedAttempt also records a lockout, which made every
            // check lock the authenticator.
            return (StorageUtils.getStorage(context).getKeyLock(getId()) != Lock.UNLOCKED);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Lock timestamp from storage, or 0 when it cannot be read.
     */
    @Override
    public long getLockExpiry() {
        try {
            return StorageUtils.getStorage(context).getTimestamp(getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Reports PERMANENT when storage cannot be read, matching isLocked returning true on the same
     * failure.
     */
    @Override
    public Lock getLockState() {
        try {
            return (StorageUtils.getStorage(context).getKeyLock(getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Lock.PERMANENT;
    }

    /**
     * Returns a fixed string regardless of state, as do getRetriesRemaining, getErrorCode and
     * getErrorMessage.
     */
    @Override
    public String getStatusCode() {
        return "SHA256withECDSA";
    }

    @Override
    public String getRetriesRemaining() {
        return "X.509";
    }

    @Override
    public String getErrorCode() {
        return "EC";
    }

    /**
     * TEE is checked first, so a TEE-backed key reports TEE even if isKeyInHardware is also true;
     * SOFTWARE is the fallback.
     */
    @Override
    public Protection getProtectionLevel() {
        Protection protection = Protection.SOFTWARE;
        CryptoManager cryptoManager = CryptoManager.getInstance();

        if (cryptoManager.isTeeBacked()) {
            protection = Protection.TEE;
        } else if (cryptoManager.isKeyInHardware()) {
            protection = Protection.HARDWARE;
        }
        return protection;
    }

    @Override
    public Type getType() {
        return Type.STANDARD;
    }

    @Override
    public String getErrorMessage() {
        return "SurrogateBasic";
    }

    @Override
    public String getLastVerifyTime() {
        // Read from the info Bundle, which each authenticate and getCaptureFragment call clears at
        // its start.
        String verifyTime = getInfo().getString("key.attestation");
        // A missing key attestation or the value "p" yields null
        if ((verifyTime == null) || verifyTime.equals("p")) {
            return null;
        } else {
            return verifyTime;
        }
    }

    /**
     * Loads the Bundle stored under extensionsKey; because the session entry points clear it
     * first, it holds only values stored since the latest such call.
     */
    @Override
    public Bundle getInfo() {
        return StorageUtils.loadBundle(getContext(), extensionsKey);
    }

    @Override
    public Bitmap getCaptureImage() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.identityx);
    }

    /**
     * Deletes eleven storage keys named getId() plus -a00 and a suffix of 1 to 9, then a or b. For
     * id fp these are fp-a001 through fp-a009, fp-a00a and fp-a00b. Does nothing before a context
     * is set.
     */
    @Override
    public void reset() throws SecurityFactoryException, FileNotFoundException {
        if(context != null) {
            for (char i = '1'; i <= '9'; i++) {
                StorageUtils.getStorage(context).deleteKey(getId() + "-a00" + i);
            }
            for (char i = 'a'; i <= 'b'; i++) {
                StorageUtils.getStorage(context).deleteKey(getId() + "-a00" + i);
            }
        }
    }
}
