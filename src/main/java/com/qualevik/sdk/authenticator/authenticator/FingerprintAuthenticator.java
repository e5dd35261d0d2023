/*
 * Provides the fingerprint factor. A session authenticate call either takes a silent path, which
 * builds a key store key pair under the current auth key alias and starts registration with no UI,
 * or hands off to the superclass capture-fragment flow. The silentMode flag ties the entry points
 * together: the session authenticate sets it before the extras are checked, while key
 * authentication and fragment creation clear it, so isUiRequested then reports UI. The current
 * alias is derived from shared preferences by getAuthKeyAlias, which may also write them, and
 * createAuthKeyAlias rotates it to a random UUID. removeAuthKeys and reset delete the keys first
 * and then those preferences.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment2;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.fingerprint.KeyPairManager;
import com.qualevik.sdk.device.DeviceRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

/**
 * The main Authenticator fingerprint class.
 */
public class FingerprintAuthenticator extends SilentAuthenticator {

    /**
     * Preference key of the fingerprint counter. createKey and reset remove it, and nothing in
     * this class reads it.
     */
    private static final String PREFS_DAON_FINGERPRINT_COUNTER = "PREFS_DAON_FingerprintCounter";
    /**
     * Constructor bundle that only getDataStoreType reads. It may be null, in which case the
     * platform-API-only option is simply absent.
     */
    private Bundle options = null;
    /**
     * True during the session authenticate and false after key authentication or fragment
     * creation. isSilentRequest returns false whenever it is off, whatever the extras say.
     */
    private boolean silentMode;

    /**
     * Constructor. Called by the factory to create the authenticator instance.
     *
     * @param context The context
     * @param resolver The class resolver
     * @param options Configuration options describing the fingerprint options if applicable to use.<br>
     *                The following are valid options:<br>
     *                com.qualevik.finger.platformApiOnly : If true, it will always use the platform API.
     *                The default is false.
     */
    public FingerprintAuthenticator(Context context, ClassResolver resolver, Bundle options) {
        super(context, resolver);
        this.options = options;
    }

    /**
     * Unlike the other factors, the result comes from the static isEnrolled check rather than from
     * stored entries. The silent path asks it twice: once to decide whether to write the key store
     * order, and once to choose between building a key pair and failing.
     */
    @Override
    protected boolean usesFragmentFlow() {
        return com.qualevik.sdk.fingerprint.FingerprintAuthenticator.isEnrolled(getContext());
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return FingerprintFragment2.class;
    }

    @Override
    public void authenticate(String sdkSessionId, Bundle extras, Authenticator.AuthenticatorListener listener) throws Exception {
        // Must be set before isSilentRequest, which returns false whenever silentMode is off.
        silentMode = true;
        // The request is silent when either silent.registration or silent is the string true.
        // Otherwise the superclass flow runs, with silentMode still set.
        if (isSilentRequest(extras)) {
            if (!usesFragmentFlow()) {
                // No valid system prints
                StorageUtils.writeKey(getContext(), getId(),
                        getKeyStoreOrder(extras));
            }
            // Called on both silent branches before either outcome, so the session and listener
            // are in place before startRegistration or sendResult.
            initAuthentication(sdkSessionId, extras, listener);
            // With enrolled prints, the key pair is built under the current alias before
            // registration starts. Without them, the request ends with code 1001 and the no-prints
            // message.
            if (usesFragmentFlow()) {
                createAuthKeyPair(extras);
                startRegistration();
            } else {
                // Silent mode but no valid system prints, report failure
                sendResult(true, 1001,
                        getContext().getString(R.string.error_no_prints));
            }
        } else {
            super.authenticate(sdkSessionId, extras, listener);
        }
    }

    /**
     * Clearing silentMode here makes every isSilentRequest check false, so isUiRequested returns
     * true during key authentication.
     */
    @Override
    public void authenticate(Authenticator.KeyEntry[] aks, Bundle extras, Authenticator.AuthenticatorListener listener) throws Exception {
        silentMode = false;
        super.authenticate(aks, extras, listener);
    }

    @Override
    protected boolean isUiRequested(Bundle extras) {
        return !isSilentRequest(extras);
    }

    /**
     * Creating a registration fragment means the flow is UI driven, so silent checks are switched
     * off from here on.
     */
    @Override
    protected CaptureFragment createRegistrationFragment(Class<?> fragmentClass, String sdkSessionId,
                                                         Bundle options, Authenticator.AuthenticatorListener listener) throws IllegalAccessException, InstantiationException {
        silentMode = false;
        return super.createRegistrationFragment(fragmentClass, sdkSessionId, options, listener);
    }

    /**
     * The same reset of silentMode applies when a signing fragment is created.
     */
    @Override
    protected CaptureFragment createSigningFragment(Class<?> fragmentClass, Authenticator.KeyEntry[] aks, Bundle options, Authenticator.AuthenticatorListener listener) throws FragmentInitializationException, SecurityFactoryException, IOException, IllegalAccessException, InstantiationException, CertificateException {
        silentMode = false;
        return super.createSigningFragment(fragmentClass, aks, options, listener);
    }

    /**
     * Worked example: with silentMode true and extras holding silent as TRUE, the result is true.
     * With silentMode false, the result is false for any extras.
     */
    private boolean isSilentRequest(Bundle extras) {
        // Silent only while authenticating and when the extras ask for it
        if (silentMode && (getBooleanOption(extras, "silent.registration", false) ||
                getBooleanOption(extras, "silent", false))) {
            return true;
        }
        return false;
    }

    private void createAuthKeyPair(Bundle extras) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException {
        // Key pair option flags; the invalidation flag is set unless the extras turn it off
        int keyFlags = 28;
        if (getBooleanOption(extras, "enrollment.invalidate", true)) {
            keyFlags += KeyPairManager.FLAG_BIOMETRIC_INVALIDATE;
        }
        // An InvalidKeyException on the current alias rotates the alias to a fresh UUID and
        // retries the build once. A second failure propagates to authenticate. The flag value 28
        // is used as given, and invalidation is added unless enrollment.invalidate is the string
        // false.
        try {
            new KeyPairManager(getContext(), getAuthKeyAlias(getContext()), null, keyFlags, null);

        } catch (InvalidKeyException e) {
            // Switch to a new alias and try again
            createAuthKeyAlias(getContext());

            // Re-create the key pair
            new KeyPairManager(getContext(), getAuthKeyAlias(getContext()), null, keyFlags, null);
        }
    }

    /**
     * When overwriting, the key store keys and alias preferences are removed first. The counter
     * preference is cleared in every case before the superclass creates the key.
     */
    @Override
    public boolean createKey(String alias, String userId, boolean overwriteIfExists) throws SecurityFactoryException, IOException, CertificateException {
        if (overwriteIfExists) {
            removeAuthKeys();
        }
        PasscodePrefs.remove(getContext(), PREFS_DAON_FINGERPRINT_COUNTER);
        return super.createKey(alias, userId, overwriteIfExists);
    }

    /**
     * Deletes the fixed first alias, then the current alias, then the fixed second alias unless it
     * is the current one, so no alias is removed twice. Resolving the current alias may itself
     * write df2Mode or a new UUID alias; the preference removals that follow undo this. Any
     * removeKey failure is only logged, so the remaining steps still run.
     */
    private void removeAuthKeys() {
        removeKey(getContext(), "daon.fingerprint");
        String aka = getAuthKeyAlias(getContext());
        removeKey(getContext(), aka);
        if (!aka.equals("daon.fingerprint2")) {
            removeKey(getContext(), "daon.fingerprint2");
        }
        // Remove current AKV and AKA to clear setup completely
        PasscodePrefs.remove(getContext(), "AuthKeyVersion");
        PasscodePrefs.remove(getContext(), "AuthKeyAlias");
        PasscodePrefs.remove(getContext(), "df2Mode");
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.FINGERPRINT;
    }

    @Override
    public String getId() {
        // Fixed identifier that is also passed to StorageUtils when the key store order is
        // written.
        return "0749093b-c359-4304-b07d-dc786a76a31a";
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.HARDWARE;
    }

    @Override
    public boolean isAvailable() {
        // Availability depends on the key store type flags computed by getDataStoreType from the
        // platform check and the constructor options.
        return com.qualevik.sdk.fingerprint.FingerprintAuthenticator.isAvailable(getContext(), getDataStoreType());
    }

    @Override
    public String getName() {
        return "Android Local Biometrics Authenticator";
    }

    @Override
    public String getDescription() {
        return "Daon Fingerprint Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersion() {
        return "1.1.0.0";
    }

    @Override
    protected String[] getAllowedFiles() {
        // Lists no stored file names for this factor.
        return new String[0];
    }

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return FingerprintFragment.class;
    }

    @Override
    public Bitmap getCaptureImage() {
        return BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_authenticator_fingerprint);
    }

    /**
     * Determines the key store type flags used for the availability check.
     *
     * @return The key store type flags
     **/
    private int getDataStoreType() {
        // Starts at 256 when isPieOrLater is true and the AuthFlags instance is inactive,
        // otherwise 0. A platformApiOnly option equal to the string true, in any case, replaces
        // either value with 32. Other strings, non-string values (which getString returns as null)
        // and a null options bundle keep the earlier value.
        boolean usePlatformApi = DeviceRegistry.isPieOrLater()
                && !AuthFlags.getInstance().isActive();
        int dataStoreType = usePlatformApi ? 256 : 0;
        if (options != null) {
            String platformApiOnly = options.getString("com.qualevik.finger.platformApiOnly");
            if (platformApiOnly != null &&
                    Boolean.valueOf(platformApiOnly)) {
                dataStoreType = 32;
            }
        }
        return dataStoreType;
    }

    /**
     * Only string values count. Boolean.valueOf returns true just for true in any letter case, so
     * yes reads as false, while a missing key or null extras give the default.
     */
    private boolean getBooleanOption(Bundle extras, String option, boolean defaultValue) {
        if (extras != null) {
            String confirm = extras.getString(option);
            if (confirm != null) {
                return Boolean.valueOf(confirm);
            }
        }
        return defaultValue;
    }

    protected static KeyStoreManager getKeyStore(Context context) throws SecurityFactoryException {
        // A new key store manager is built on every call, with the EC algorithm requested through
        // the bundle.
        Bundle booster = new Bundle();
        booster.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.createKeyStore(context, booster);
    }

    protected static void removeKey(Context context, String alias) {
        try {
            getKeyStore(context).removeKey(alias);
        } catch (Exception e) {
            Log.w("DAON", "Failed to remove " + alias + ". " + e.getMessage());
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            Log.w("DAON", s.toString());
        }
    }

    public static String getAuthKeyAlias(Context ctx) {
        // The alias is resolved in order. A nonzero AuthKeyVersion gives the fixed prefix followed
        // by that number, so version 3 yields the prefix plus 3. Otherwise df2Mode picks the fixed
        // second alias. Failing that, the stored AuthKeyAlias is used, or a new UUID alias when
        // none is stored.
        String aka;
        int authKeyVersion = PasscodePrefs.getInt(ctx, "AuthKeyVersion");
        if (authKeyVersion == 0) {
            // No AKV found
            Log.d("DAON", "No AKV");
            boolean useDf2 = false;
            String df2Flag = PasscodePrefs.getString(ctx, "df2Mode");
            if (df2Flag != null) {
                useDf2 = Boolean.parseBoolean(df2Flag);
                Log.d("DAON", "DF2 flag: " + useDf2);
            } else {
                Log.d("DAON", "No DF2 flag. Flag whether DF2 is present.");
                try {
                    // No DF2 flag found, check for presence of daon.fingerprint2
                    KeyStoreManager ks = getKeyStore(ctx);
                    useDf2 = ks.isKeyValid("daon.fingerprint2");
                } catch (Exception e) {
                    // Treat a failing key store entry as absent
                    Log.w("DAON",
                            "Failed to check for daon.fingerprint2 in key store: " + e.getMessage() + ". Presume key store entry corrupted.");
                }
                // If the key store probe failed, useDf2 stays false, and that false is saved here,
                // so later calls skip the probe.
                Log.d("DAON", "Write DF2 flag: " + useDf2);
                PasscodePrefs.put(ctx, "df2Mode", Boolean.toString(useDf2));
            }
            if (useDf2) {
                aka = "daon.fingerprint2";
                Log.d("DAON", "Return AKA: " + aka);
            } else {
                aka = PasscodePrefs.getString(ctx, "AuthKeyAlias");
                if (aka == null) {
                    // No pre-existing aka found
                    aka = createAuthKeyAlias(ctx);
                }
                Log.d("DAON", "Return AKA:" + aka);
            }
        } else {
            // AKV found. Assemble aka and return it.
            aka = "daon.fingerprint" + authKeyVersion;
            Log.d("DAON", "AKV found. Return AKA: " + aka);
        }
        return aka;
    }

    public static String createAuthKeyAlias(Context ctx) {
        String uuid = UUID.randomUUID().toString();
        Log.d("DAON", "write aka:" + uuid);
        // Removing the version and writing df2Mode as false makes the next getAuthKeyAlias return
        // the stored UUID. Leaving either in place would keep yielding the versioned alias or the
        // fixed second alias.
        PasscodePrefs.remove(ctx, "AuthKeyVersion");
        PasscodePrefs.put(ctx, "df2Mode", Boolean.toString(false));
        PasscodePrefs.put(ctx, "AuthKeyAlias", uuid);

        return uuid;
    }

    @Override
    public void reset() throws SecurityFactoryException, FileNotFoundException {
        // The superclass reset runs first, then the key store keys and alias preferences are
        // removed, then the counter.
        super.reset();
        removeAuthKeys();
        PasscodePrefs.remove(getContext(), PREFS_DAON_FINGERPRINT_COUNTER);
    }
}
