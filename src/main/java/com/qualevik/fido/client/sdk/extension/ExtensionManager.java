package com.qualevik.fido.client.sdk.extension;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.dek.DekProvider;
import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.settings.PiiSettings;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.tlv.ByteUtils;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class which manages extensions
 */
public class ExtensionManager implements ConfigStore {

    /**
     * Config given at init; consulted after the extensions list in getStringOrDefault, and
     * filtered by getPrefixedBundle and getBundleByPrefix.
     */
    private Bundle initParams;
    /**
     * Set by setExtensions; mergeExtensions and removeExtensions drop entries from it.
     * getStringOrDefault checks this list before initParams.
     */
    private List<Extension> extensions;
    /**
     * Values from mergeExtensions that are new or differ from extensions. The first value recorded
     * for an id is kept until reset().
     */
    private List<Extension> updatedExtensions;
    private List<Extension> appExtensions;
    private List<Extension> serviceExtensions;
    /**
     * Keyed by AAID only. A new non-null bundle for the same AAID replaces the earlier list.
     */
    private Map<String, List<Extension>> authenticatorExtensions;
    /**
     * Keeps the scheme, IV and EDEK headers from being added to serviceExtensions more than once
     * between resets.
     */
    private boolean encryptionHeaderAdded;
    private SecureRandom random;
    private PiiDataEncryptor extensionCipher;
    private DialogHelper prefixResolver = new DefaultPrefixResolver();
    /**
     * Prefixes of service extension keys passed to the cipher by applyServiceExtensions.
     */
    private static final String[] extensionKeyPrefixes = {
            "com.qualevik.sdk.response.deviceInfo",
            "com.qualevik.sdk.response.deviceInfo.ext",
            "com.qualevik.sdk.response.location"
    };
    /**
     * A null array would make encryptExtensions return early; this empty one still reaches the
     * cipher.
     */
    private static final String[] emptyKeys = {};

    private interface KeyMapper {
        String mapKey(String key);
    }

    private class DaonKeyPrefixer implements KeyMapper {

        @Override
        public String mapKey(String key) {
            // Example: "abc" becomes "com.qualevik.abc".
            return "com.qualevik." + key;
        }
    }

    /**
     * Created on first use and kept across reset().
     */
    private SecureRandom getRandom() {

        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

    @Override
    public void addClientExtensions(Bundle initParams) {
        // Read through getStringOrDefault, so a value in extensions takes precedence over
        // initParams.
        if (Boolean.parseBoolean(getStringOrDefault("com.qualevik.sdk.noDaonExts", "false"))) {
            //Do not add any client extensions when suppressing Daon client info
            return;
        }
        if (appExtensions == null) {
            appExtensions = new ArrayList<>();
        }
        if (initParams != null) {
            // Keys are kept unprefixed. Repeated calls append, so a key can appear more than once.
            copyBundleToList(initParams, appExtensions);
        }
    }

    /**
     * Encrypt the service extensions whose keys match the PII key prefixes, if configured to do so
     */
    @Override
    public void applyServiceExtensions() {
        // Does nothing until removeExtensions has created serviceExtensions.
        encryptExtensions(serviceExtensions, extensionKeyPrefixes);
    }

    @Override
    public void setInitParams(Bundle initParams) {
        this.initParams = initParams;
    }

    protected void copyBundleToList(Bundle bundle, List<Extension> to) {
        copyBundleToList(bundle, to, null);
    }

    /**
     * With a null keyMapper, ids are the bundle keys as they are. Values are read with getString,
     * so a non-String value gives null data.
     */
    protected void copyBundleToList(Bundle bundle, List<Extension> to, KeyMapper keyMapper) {
        for (String key : bundle.keySet()) {
            Extension ext = new Extension();
            if (keyMapper == null) {
                ext.id = key;
            } else {
                ext.id = keyMapper.mapKey(key);
            }
            ext.data = bundle.getString(key);
            to.add(ext);
        }
    }

    /**
     * Set extensions for specified authenticator
     *
     * @param aaid   aaid of authenticator
     * @param keyId  authenticator key id
     * @param bundle bundle containing authenticator extensions
     */
    @Override
    public void putAuthenticatorExtensions(String aaid, String keyId, Bundle bundle) {
        if (authenticatorExtensions == null) {
            authenticatorExtensions = new HashMap<>();
        }
        if (bundle != null) {
            List<Extension> authenticatorPrefixed = authenticatorExtensions.get(aaid);
            if (authenticatorPrefixed == null) {
                authenticatorPrefixed = new ArrayList<>();
                authenticatorExtensions.put(aaid, authenticatorPrefixed);
            } else {
                // A non-null bundle replaces earlier extensions for this AAID; keyId does not
                // distinguish entries.
                authenticatorPrefixed.clear();
            }
            // Must run before copyBundleToList. It removes "key.attestation" from the caller's
            // bundle, so the attestation appears only under its FIDO id and not again with the
            // "com.qualevik." prefix. It is added even when Daon extensions are suppressed.
            authenticatorPrefixed.addAll(extractKeyAttestation(aaid, keyId, bundle));
            if (!Boolean.parseBoolean(getStringOrDefault("com.qualevik.sdk.noDaonExts", "false"))) {
                copyBundleToList(bundle, authenticatorPrefixed, new DaonKeyPrefixer());
                encryptExtensions(authenticatorPrefixed, emptyKeys);
            }
        }
    }

    /**
     * Encrypt extensions sent to backend server, if configured to do so.
     *
     * @param cipherKeys An array of prefixes of the keys for extensions to encrypt.
     */
    protected void encryptExtensions(List<Extension> extensions, String[] cipherKeys) {

        // Only null skips. An empty list or an empty key array still reaches the cipher.
        if (extensions == null || cipherKeys == null) {
            //No extensions exist, or no extensions need to be encrypted
            return;
        }

        if (PiiSettings.isEncryptionEnabled(this)) {
            try {
                // Failures are logged and not rethrown, so the caller proceeds either way.
                Bundle encryptionContext = getCipher().encryptExtensions(extensions, cipherKeys);
                // The headers are added only on the first successful encryption after a reset.
                addEncryptionHeaders(encryptionContext);
            } catch (NoDekException e) {
                SdkLogger.info("PII encryption not supported. No DEK supplied");
            } catch (Exception e) {
                SdkLogger.error("Failed to encrypt PII data: " + e.getMessage());
                SdkLogger.error(SdkLogger.getStackTrace(e));
            }
        }
    }

    /**
     * Record the given extensions that are not already present with the same value.
     *
     * @param updates An array of extensions.
     */
    @Override
    public void mergeExtensions(Extension[] updates) {

        if (updatedExtensions == null) {
            updatedExtensions = new ArrayList<>();
        }

        if (updates != null) {

            // Working copy, so removing unchanged entries leaves the caller's array untouched.
            List<Extension> extensionsList = new ArrayList<>(Arrays.asList(updates));

            for (Extension update : updates) {
                Extension match = findExtension(update.id, extensions);
                if (match != null) {
                    // Same id and equal value means no update. A different value drops the stale
                    // entry from extensions, so only the new value is sent.
                    if (update.data.equals(match.data)) {
                        //Unchanged, so it is not recorded as an update
                        extensionsList.remove(update);
                    } else {
                        //Changed, so drop the old value from the list of provided extensions
                        extensions.remove(match);
                    }
                }
            }

            for (Extension extension : extensionsList) {
                // Only the first value recorded for an id is kept. Later merges with that id, and
                // duplicates within updates, are ignored until reset().
                if (findExtension(extension.id, updatedExtensions) == null) {
                    //Copy missing extension and its value to updated list
                    Extension updatedExtension = new Extension();
                    updatedExtension.id = extension.id;
                    updatedExtension.data = extension.data;
                    updatedExtensions.add(updatedExtension);
                }
            }
        }
    }

    /**
     * Replace the matching provided extensions with the given service extensions
     *
     * @param extensions Bundle of service extensions
     */
    @Override
    public void removeExtensions(Bundle extensions) {

        if (serviceExtensions == null) {
            serviceExtensions = new ArrayList<>();
        }

        if (extensions != null) {

            // Each key removes only the first extension with that id. The bundle's values then go
            // to serviceExtensions with unprefixed keys.
            for (String key : extensions.keySet()) {
                Extension match = findExtension(key, this.extensions);
                if (match != null) {
                    //Remove it from the list of provided extensions
                    this.extensions.remove(match);
                }
            }

            copyBundleToList(extensions, serviceExtensions);
        }
    }

    /**
     * Sets the extensions
     *
     * @param extensions Array of extensions
     */
    @Override
    public void setExtensions(Extension[] extensions) {
        // Replaces any earlier list, even when extensions is null. Entries are copied, so the
        // stored objects are not the caller's.
        this.extensions = new ArrayList<Extension>();
        if (extensions != null) {
            for (Extension extension : extensions) {
                //Copy the extension
                Extension clone = new Extension();
                clone.id = extension.id;
                clone.data = extension.data;
                this.extensions.add(clone);
            }
        }
    }

    /**
     * Get the TLV for the digest of non-critical extensions
     *
     * @param authenticator the authenticator whose algorithm is used for the digest
     * @return The TLV for the extensions digest
     */
    @Override
    public byte[] getExtensionsTlv(Authenticator authenticator) {
        // Returns null when nothing serializes. Any failure surfaces as a RuntimeException.
        try {
            byte[] serializedExtensions = serializeAll(authenticator);
            if (serializedExtensions == null || serializedExtensions.length == 0) {
                return null;
            }
            // Layout: TAG_EXTENSION_NON_CRITICAL, length, then the inner TLV from
            // buildExtensionDigestTlv.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            //Write extension tag
            outputStream.write(ByteUtils.toUInt16Bytes(TagType.TAG_EXTENSION_NON_CRITICAL.id));
            //Write extension tlv
            byte[] extensionTlv = buildExtensionDigestTlv(authenticator, serializedExtensions);
            outputStream.write(ByteUtils.toUInt16Bytes(extensionTlv.length));
            outputStream.write(extensionTlv);
            return outputStream.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create extension digest extension TLV.", e);
        }
    }

    /**
     * Build the extension id and extension data TLVs holding the digest of the serialized extensions.
     */
    protected byte[] buildExtensionDigestTlv(Authenticator authenticator, byte[] serializedData) throws IOException, NoSuchAlgorithmException {
        // Layout: TAG_EXTENSION_ID, length, the id string, then TAG_EXTENSION_DATA, length,
        // digest.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //Write extension identifier
        outputStream.write(ByteUtils.toUInt16Bytes(TagType.TAG_EXTENSION_ID.id));
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] extId = "com.qualevik.sdk.extensionsHash".getBytes();
        outputStream.write(ByteUtils.toUInt16Bytes(extId.length));
        outputStream.write(extId);
        //Write extension data
        outputStream.write(ByteUtils.toUInt16Bytes(TagType.TAG_EXTENSION_DATA.id));
        // The algorithm comes from the authenticator, so the digest length depends on it.
        byte[] digest = computeDigest(authenticator, serializedData);
        outputStream.write(ByteUtils.toUInt16Bytes(digest.length));
        outputStream.write(digest);
        return outputStream.toByteArray();
    }

    /**
     * Get the bundle of expanded extensions (with any prefix replaced)
     *
     * @param extensionName name of extension
     * @return Bundle containing expanded extensions
     */
    @Override
    public Bundle getExtensionBundle(String extensionName) {
        //Get all of prefixed init params in the "com.qualevik" namespace
        Bundle prefixedExtensions = getPrefixedBundle(extensionName);
        //Add prefixed extensions from the extensions list
        Bundle keyValues = getFilteredBundle(extensionName);
        // Keys from the extensions list override init params that have the same stripped key.
        prefixedExtensions.putAll(keyValues);
        // Set last, so it overrides any "license" key from either source.
        prefixedExtensions.putString("license", new String(SdkContext.getInstance().getInitConfig().getLicense()));
        return prefixedExtensions;
    }

    /**
     * Get bundle of extensions for an extension callback, with the namespace prefix removed from the keys.
     *
     * @param callbackNamespace extension namespace (prefix which needs to be removed)
     * @return bundle containing extensions
     */
    protected Bundle getFilteredBundle(String callbackNamespace) {
        //Filter extensions for callback and for namespace com.qualevik.
        String resolvedNamespace = getPrefixResolver().resolvePrefix(callbackNamespace);
        // Resolved namespace "abc" gives ^com\.qualevik\.abc\..* here. The trailing .* is needed
        // because String.matches must cover the whole key. The namespace goes in unescaped, so a
        // '.' in it matches any character.
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + resolvedNamespace + "\\..*";
        Bundle filtered = filterByRegex(regex, extensions);
        //Remove initial prefix from key
        Bundle result = stripPrefix("com.qualevik." + resolvedNamespace + ".", filtered);

        //Filter prefixed callback extensions
        regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + callbackNamespace + "\\..*";
        // Second pass with the unresolved namespace. After stripping, its keys overwrite those
        // from the first pass.
        filtered = filterByRegex(regex, extensions);
        //Remove prefix from key
        result.putAll(stripPrefix("com.qualevik." + callbackNamespace + ".", filtered));
        return result;
    }

    /**
     * Split up the incoming bundle using a matcher, filtering out any non-matches
     *
     * @param regex  The regular expression
     * @param bundle The bundle to filter
     * @return The filtered result.
     */
    protected Bundle filterByRegex(String regex, Bundle bundle) {
        Bundle filtered = new Bundle();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // String.matches requires the whole key to match.
                if (key.matches(regex)) {
                    filtered.putString(key, bundle.getString(key));
                }
            }
        }
        return filtered;
    }

    /**
     * Collect the extensions whose id matches the regular expression into a bundle
     *
     * @param regex      The regular expression
     * @param extensions The extensions to filter
     * @return The filtered result.
     */
    protected Bundle filterByRegex(String regex, List<Extension> extensions) {
        Bundle filtered = new Bundle();

        if (extensions != null) {
            for (Extension extension : extensions) {
                if (extension.id.matches(regex)) {
                    filtered.putString(extension.id, extension.data);
                }
            }
        }
        return filtered;
    }

    /**
     * Get bundle of extensions with the given prefix, any matching extensions will be included in the bundle
     *
     * @param prefix regular expression the keys must match
     * @return bundle containing extensions
     */
    @Override
    public Bundle getBundleByPrefix(String prefix) {
        // prefix is a regular expression that must match the whole key. Extensions override
        // initParams on equal keys.
        Bundle result = filterByRegex(prefix, initParams);
        result.putAll(filterByRegex(prefix, extensions));
        return result;
    }

    @Override
    @NonNull
    public Bundle getResponseHeaderBundle(String message, String prefix) {
        UafProtocolMessageBase[] parsedResponse = UafMessageUtils.validateUafMessage(message, UafMessageUtils.OpDirection.Response, null);
        // Exactly one message is accepted; any other count is a protocol error.
        if (parsedResponse.length != 1) {
            //Only one message is expected in the response
            SdkLogger.error("Invalid number of UAF messages in the request.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.PROTOCOL_ERROR);
        }

        //Return details for the most preferred message.
        int selectedSdkResponse = UafMessageUtils.getMostPreferredMessageIndex(parsedResponse);
        UafProtocolMessageBase firRespMessage = parsedResponse[selectedSdkResponse];

        //Filter extensions for callback and for namespace com.qualevik.
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + prefix + "\\..*";
        // Example: prefix "p" keeps "com.qualevik.p.x" and returns it as "x".
        Bundle responseBundle = new Bundle();
        for (Extension ext : firRespMessage.header.exts) {
            if (ext.id.matches(regex)) {
                responseBundle.putString(ext.id, ext.data);
            }
        }

        return stripPrefix("com.qualevik." + prefix + ".", responseBundle);
    }

    @Override
    public String getStringOrDefault(String fieldName, String defaultValue) {
        // Precedence is extensions, then initParams, then the default. updatedExtensions,
        // appExtensions and serviceExtensions are not consulted.
        String value = null;

        if (extensions != null) {
            value = findValue(fieldName, extensions);
        }

        if ((value == null) && (initParams != null)) {
            value = initParams.getString(fieldName);
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    @Override
    public void reset() {
        // random is kept. Clearing extensionCipher makes the next encryption build a new cipher
        // with a fresh IV. Clearing the flag lets the headers be added again.
        initParams = null;
        extensions = null;
        updatedExtensions = null;
        appExtensions = null;
        serviceExtensions = null;
        authenticatorExtensions = null;
        extensionCipher = null;
        encryptionHeaderAdded = false;
    }

    /**
     * Find the value of the extension with the given id
     *
     * @param id         Id of the extension
     * @param extensions The extensions to search in
     * @return Value of extension as a string
     */
    protected String findValue(String id, List<Extension> extensions) {
        String value = null;
        Extension extension = findExtension(id, extensions);
        if (extension != null) {
            value = extension.data;
        }
        return value;
    }

    @Override
    public String getPersistentString(String id, String defaultValue) {
        String storedValue = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        //First see if it's passed in as an extension
        String paramValue = getStringOrDefault(id, null);
        //If it isn't a param then check shared prefs
        if (paramValue == null) {
            storedValue = preferences.getString(id, null);
        } else {
            storedValue = paramValue;
        }

        // Outcomes: a passed value is stored and returned. Otherwise a stored value is returned
        // without writing. Otherwise defaultValue is stored and returned. storeValue is decided
        // before the default is substituted.
        boolean storeValue = paramValue != null || storedValue == null;
        if (storedValue == null) {
            //Nothing passed in or stored, use the default
            storedValue = defaultValue;
        }

        if (storeValue) {
            //If using default or passed in param value, store it in the shared prefs
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(id, storedValue);
            // apply() writes to disk asynchronously; the in-memory preferences see the value at
            // once.
            editor.apply();
        }

        return storedValue;
    }

    protected Extension findExtension(String id, List<Extension> extensions) {
        Extension result = null;

        if (extensions == null) {
            return result;
        }

        for (Extension extension : extensions) {
            // First match wins.
            if (extension.id.equals(id)) {
                result = extension;
                break;
            }
        }
        return result;
    }

    protected byte[] serializeAll(Authenticator authenticator) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Section order is part of the digest: init params (only when initParamsToServer),
        // extensions, updatedExtensions, appExtensions, serviceExtensions, then this
        // authenticator's extensions. The first five follow the order of toExtensionArray.
        if ((initParams != null) && (isInitParamsToServer())) {
            outputStream.write(serializeBundle(initParams));
        }

        if (extensions != null) {
            outputStream.write(serializeExtensions(extensions));
        }

        if (updatedExtensions != null) {
            outputStream.write(serializeExtensions(updatedExtensions));
        }

        if (appExtensions != null) {
            outputStream.write(serializeExtensions(appExtensions));
        }

        if (serviceExtensions != null) {
            outputStream.write(serializeExtensions(serviceExtensions));
        }

        if (authenticatorExtensions != null) {
            // An AAID with no entry gives null, which serializes to no bytes.
            outputStream.write(serializeExtensions(authenticatorExtensions.get(authenticator.getAaid())));
        }

        return outputStream.toByteArray();
    }

    protected byte[] serializeExtensions(List<Extension> extensions) throws IOException {
        byte[] data = null;
        if (extensions == null) {
            data = new byte[0];
        } else {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Ids and values are joined with no separator or length. Example: id "ab" with data
            // "c" gives the bytes "abc".
            for (Extension extension : extensions) {
                outputStream.write(extension.id.getBytes());
                // An extension copied from a non-String bundle value has no data.
                if (extension.data != null) {
                    outputStream.write(extension.data.getBytes());
                }
            }
            data = outputStream.toByteArray();
        }
        return data;
    }

    protected byte[] computeDigest(Authenticator authenticator, byte[] data) throws NoSuchAlgorithmException {
        return CryptoUtils.computeSha256(authenticator.getAuthenticationAlgorithm(), data);
    }

    /**
     * Create a Bundle comprising the prefixed extensions from the init params
     *
     * @param extensionName name of extension
     * @return Bundle containing extensions
     */
    protected Bundle getPrefixedBundle(String extensionName) {
        //Filter extensions for callback and for namespace com.qualevik.
        String resolvedName = getPrefixResolver().resolvePrefix(extensionName);
        // Same two-pass filtering as getFilteredBundle, applied to initParams.
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + resolvedName + "\\..*";
        Bundle filtered = filterByRegex(regex, initParams);
        Bundle result = stripPrefix("com.qualevik." + resolvedName + ".", filtered);

        //Filter prefixed callback extensions
        regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + extensionName + "\\..*";
        filtered = filterByRegex(regex, initParams);
        result.putAll(stripPrefix("com.qualevik." + extensionName + ".", filtered));
        return result;
    }

    /**
     * @param prefix          prefix to remove from keys
     * @param prefixedBundle  bundle with prefixes to be removed
     * @return Bundle without prefix in the key name
     */
    protected Bundle stripPrefix(String prefix, Bundle prefixedBundle) {
        Bundle result = new Bundle();
        for (String key : prefixedBundle.keySet()) {
            // String.replace removes every occurrence, not just the leading one. Example: prefix
            // "com.qualevik.a." turns "com.qualevik.a.com.daon.a.b" into "b".
            result.putString(key.replace(prefix, ""), prefixedBundle.getString(key));
        }
        return result;
    }

    /**
     * Always removes "key.attestation" from the bundle. The attestation is returned only if the
     * bundle supplies it and initParams or extensions hold the exact key
     * "fido.uaf.android.key_attestation"; the value comes from the bundle. Never returns null.
     */
    protected List<Extension> extractKeyAttestation(String privateKeys, String publicKeys, Bundle extensions) {
        // Pick up the key attestation from the extensions
        String keyAttestation = extensions.getString("key.attestation");
        // Remove the key attestation from the extensions
        extensions.remove("key.attestation");
        //Check that key attestation is in extensions
        String regex = "^" + "fido.uaf.android.key_attestation".replace(".", "\\.");
        Bundle keyAttestations = getBundleByPrefix(regex);

        List<Extension> keyAttest = null;
        if (keyAttestation != null && keyAttestations.containsKey("fido.uaf.android.key_attestation")) {
            Extension ext = new Extension();
            ext.id = "fido.uaf.android.key_attestation";
            ext.data = keyAttestation;
            keyAttest = new ArrayList<>();
            keyAttest.add(ext);
        } else
            keyAttest = new ArrayList<Extension>();
        return keyAttest;
    }

    protected byte[] serializeBundle(Bundle bundle) throws IOException {
        // A null bundle serializes to no bytes.
        if (bundle == null) {
            return new byte[0];
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (String key : bundle.keySet()) {
            os.write(key.getBytes());
            // A non-String value has no data, matching serializeExtensions.
            String value = bundle.getString(key);
            if (value != null) {
                os.write(value.getBytes());
            }
        }
        return os.toByteArray();
    }

    protected boolean isInitParamsToServer() {
        return Boolean.parseBoolean(getStringOrDefault("com.qualevik.sdk.initParamsToServer", "false"));
    }

    @Override
    public Extension[] getAuthenticatorExtensions(String aaid) {
        Extension[] result = null;
        // Returns null, not an empty array, when nothing is stored for the AAID.
        if (authenticatorExtensions == null) {
            return result;
        }

        if (!authenticatorExtensions.containsKey(aaid)) {
            return result;
        }
        List<Extension> list = authenticatorExtensions.get(aaid);
        if (list.size() == 0) {
            return result;
        }
        result = list.toArray(new Extension[list.size()]);
        return result;
    }

    @Override
    public Extension[] toExtensionArray() {
        // Same order as serializeAll, without authenticator extensions. Entries are the stored
        // objects, not copies. Returns null rather than an empty array.
        List<Extension> clientExtensions = new ArrayList<>();

        if (initParams != null && isInitParamsToServer()) {
            copyBundleToList(initParams, clientExtensions);
        }
        if (extensions != null) {
            clientExtensions.addAll(extensions);
        }
        if (updatedExtensions != null) {
            clientExtensions.addAll(updatedExtensions);
        }
        if (appExtensions != null) {
            clientExtensions.addAll(appExtensions);
        }
        if (serviceExtensions != null) {
            clientExtensions.addAll(serviceExtensions);
        }

        if (clientExtensions.size() == 0) {
            return null;
        }
        return clientExtensions.toArray(new Extension[clientExtensions.size()]);
    }

    protected PiiDataEncryptor getCipher() throws NoSuchAlgorithmException, InvalidKeySpecException {

        if (extensionCipher == null) {

            // The DEK is fetched only when a decryption chain is configured; otherwise params hold
            // only the IV.
            String chain = getStringOrDefault("com.qualevik.sdk.ados.decChain", null);
            extensionCipher = new PiiDataEncryptor();
            Bundle params = new Bundle();
            if (chain != null) {
                byte[] key = DekProvider.getDek();
                params.putByteArray("dek", key);
            }
            // 16 random bytes, drawn once per cipher. The cipher is cached until reset().
            byte[] iv = new byte[16];
            getRandom().nextBytes(iv);
            params.putByteArray("iv", iv);
            extensionCipher.init(params);
        }
        return extensionCipher;
    }

    protected void addEncryptionHeaders(Bundle encryptionContext) {

        if (!encryptionHeaderAdded) {

            byte[] iv = encryptionContext.getByteArray("iv");
            byte[] edek = encryptionContext.getByteArray("edek");

            // Added only when the cipher reported both IV and EDEK. They go to serviceExtensions
            // whichever list was encrypted.
            if (iv != null && edek != null) {
                Extension schemeExt = new Extension();
                schemeExt.id = "com.qualevik.capture.schemeId";
                schemeExt.data = "CDEM1";
                serviceExtensions.add(schemeExt);

                Extension ivExt = new Extension();
                ivExt.id = "com.qualevik.capture.iv";
                // URL-safe alphabet, no line breaks.
                ivExt.data = Base64.encodeToString(iv, Base64.NO_WRAP | Base64.URL_SAFE);
                serviceExtensions.add(ivExt);

                Extension edekExt = new Extension();
                edekExt.id = "com.qualevik.capture.edek";
                edekExt.data = Base64.encodeToString(edek, Base64.NO_WRAP | Base64.URL_SAFE);
                serviceExtensions.add(edekExt);
                encryptionHeaderAdded = true;
            }
        }
    }

    @Override
    public Bundle filterBundle(String extensionPrefix, Bundle bundle) {
        //Filter extensions and remove prefixes com.qualevik.CALLBACK. and com.qualevik.
        String resolvedPrefix = getPrefixResolver().resolvePrefix(extensionPrefix);
        // Same two-pass filtering as getFilteredBundle, applied to the given bundle.
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + resolvedPrefix + "\\..*";
        Bundle filtered = filterByRegex(regex, bundle);
        Bundle result = stripPrefix("com.qualevik." + resolvedPrefix + ".", filtered);

        //Filter prefixed callback extensions and remove prefix com.qualevik.CALLBACK.
        regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + extensionPrefix + "\\..*";
        filtered = filterByRegex(regex, bundle);
        result.putAll(stripPrefix("com.qualevik." + extensionPrefix + ".", filtered));
        return result;
    }

    public DialogHelper getPrefixResolver() {
        return prefixResolver;
    }

    @Override
    public boolean hasOverride(String fieldName) {
        boolean result = false;
        if (fieldName != null) {
            // True only for ids recorded by mergeExtensions since the last reset().
            result = null != updatedExtensions && null != findExtension(fieldName, updatedExtensions);
        }

        return result;
    }
}
