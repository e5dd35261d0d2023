/*
 * Provides static storage helpers. A shared SecureStorage is created on first use with the
 * "Software" key-store order. writeKey records a storage's current key id under "<name>-a006" in
 * that shared storage, and openStorageFor later reads that value back and uses it as the key-store
 * order to reopen storage. saveBundle, loadBundle, removeKeys and clearBundle keep Bundle entries
 * as flat strings in the default SharedPreferences under "prefix." names. Base64 and PNG helpers
 * round it out.
 */
package com.qualevik.sdk.authenticator.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.sdk.authenticator.storage.impl.EncryptedLockStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public class StorageUtils {

    /**
     * Created on the first getStorage call and reused for the life of the process; later calls
     * ignore their context argument.
     */
    private static SecureStorage storage;

    public static SecureStorage getStorage(Context context) throws SecurityFactoryException {
        if (storage == null) {
            storage = openStorage(context, null, true);
        }
        return storage;
    }

    public static SecureStorage createStorage(Context context, Bundle properties) throws SecurityFactoryException {
        // Every storage handed out is wrapped in EncryptedLockStore around the factory's storage.
        return new EncryptedLockStore(SecureStorageFactory.createSecureStorage(context, properties));
    }

    public static void saveBundle(Context context, String prefix, Bundle bundle) {
        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor spEditor = defaultSp.edit();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // String.valueOf drops the original type: an int 2005 is stored as "2005" and a
                // null value as "null".
                spEditor.putString(prefix + "." + key, String.valueOf(bundle.get(key)));
            }
        }
        // commit writes synchronously, so values are on disk before sendResult posts the listener
        // call.
        spEditor.commit();
    }

    public static Bundle loadBundle(Context context, String prefix) {
        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle bundle = new Bundle();
        for (String key : defaultSp.getAll().keySet()) {
            if (key.startsWith(prefix + ".")) {
                // Strips the prefix and dot, so "extensions.token" comes back as "token". A
                // non-string value under the prefix would make getString throw ClassCastException.
                bundle.putString(key.substring(prefix.length() + 1), defaultSp.getString(key, ""));
            }
        }
        return bundle;
    }

    public static void removeKeys(Context context, String prefix, String[] keys) {
        SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor spEditor = defaultSp.edit();

        if (keys != null) {
            for (String key : keys) {
                spEditor.remove(prefix + "." + key);
            }
        }
        spEditor.commit();
    }

    public static void clearBundle(Context context, String prefix) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spEditor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            // Matching includes the dot, so prefix "extensions" removes "extensions.token" but
            // leaves "extensionsX".
            if (key.startsWith(prefix + ".")) {
                spEditor.remove(key);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        spEditor.apply();
    }

    public static byte[] toPngBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG compression is lossless, so Bitmap.compress ignores the quality argument here.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);

        return baos.toByteArray();
    }

    public static byte[] decodeBase64(String base64String) {
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    public static void writeKey(Context context, String keyName, String keyStoreOrder) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        SecureStorage keyStorage = openStorage(context, keyStoreOrder, false);
        String keyId = keyStorage.getCurrentKeyId();
        // The new storage's key id is saved in the shared storage, which always uses the
        // "Software" order.
        StorageUtils.getStorage(context).put(keyName + "-a006", keyId);
    }

    public static SecureStorage openStorageFor(Context context, String keyAlias) throws SecurityFactoryException, FileNotFoundException {
        String keyStoreOrder = readKey(context, keyAlias);
        // The stored value, or "Software" when none was found, becomes the key-store order, with
        // reading mode requesting that exact key store.
        return openStorage(context, keyStoreOrder, true);
    }

    public static String readKey(Context context, String id) throws SecurityFactoryException, FileNotFoundException {
        return getStorage(context).getString(id + "-a006");
    }

    public static String encodeBase64(byte[] bytes) {
        // NO_WRAP keeps the output on one line; decodeBase64 uses DEFAULT, which accepts it.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static SecureStorage openStorage(Context context, String keyStoreOrder, boolean isReading) throws SecurityFactoryException {
        if (keyStoreOrder == null) {
            keyStoreOrder = "Software";
        }
        Bundle properties = new Bundle();
        properties.putString("keyStoreOrder", keyStoreOrder);
        if (isReading) {
            // Only reads set "useSpecifiedKeyStore"; writeKey opens without it and leaves the
            // choice of key store to the factory.
            properties.putBoolean("useSpecifiedKeyStore", true);
        }
        return StorageUtils.createStorage(context, properties);
    }
}
