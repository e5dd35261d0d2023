package com.qualevik.sdk.crypto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.cipher.DefaultStreamCipher;
import com.qualevik.sdk.crypto.cipher.PasswordStreamCipher;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.crypto.keystore.FileKeyStore;
import com.qualevik.sdk.crypto.keystore2.AttestedHardwareKeystore;
import com.qualevik.sdk.crypto.keystore2.AttestedSoftwareKeystore;
import com.qualevik.sdk.crypto.keystore2.CipherKeys;
import com.qualevik.sdk.crypto.keystore2.ExternalKeystoreProvider;
import com.qualevik.sdk.crypto.keystore2.HardwareKeystore;
import com.qualevik.sdk.crypto.keystore2.HardwareOs;
import com.qualevik.sdk.crypto.keystore2.KeystoreProvider;
import com.qualevik.sdk.crypto.keystore2.SoftwareKeystore;
import com.qualevik.sdk.crypto.keystore2.SoftwareMethod;
import com.qualevik.sdk.crypto.keystore2.SoftwareNoKeystore;
import com.qualevik.sdk.crypto.storage.SoftwareStorage;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * An instance of <code>SecureStorageFactory</code> can be used to create {@link TeeKeyStore} and {@link KeyStoreManager} as well as {@link CipherOperations} instances.
 * </p>
 * <p>
 * Security methods are tried in a priority order until one of them can be created. Without a password a key store
 * implementation is selected by that order; with a password a password based cipher is used.
 * </p>
 */
public class SecureStorageFactory {
	
	/**
	 * Default priority order, tried first to last. Each name must match a key in methodsByName; a
	 * name with no entry there is skipped with a warning.
	 */
	private static List<String> methodOrder = new ArrayList<>();
	/**
	 * One provider instance per name, created once in the static block and shared by every call in
	 * the process.
	 */
	private static Map<String, KeystoreProvider> methodsByName;

	static {
		methodOrder.add("HardwareKeystoreAttested");
		methodOrder.add("SoftwareKeystoreAttested");
		methodOrder.add("HardwareOS");
		methodOrder.add("HardwareKeystore");
		methodOrder.add("SoftwareKeystore");
		methodOrder.add("SoftwareNoKeystore");
		methodOrder.add("Software");
		methodOrder.add("TEE");

		methodsByName = new HashMap<>();
		methodsByName.put("HardwareKeystoreAttested", new AttestedHardwareKeystore());
		methodsByName.put("SoftwareKeystoreAttested", new AttestedSoftwareKeystore());
		methodsByName.put("HardwareOS", new HardwareOs());
		methodsByName.put("HardwareKeystore", new HardwareKeystore());
		methodsByName.put("SoftwareKeystore", new SoftwareKeystore());
		methodsByName.put("SoftwareNoKeystore", new SoftwareNoKeystore());
		methodsByName.put("Software", new SoftwareMethod());
		methodsByName.put("TEE", new ExternalKeystoreProvider());
	}

	/**
	 * Creates an instance of the default cipher operations implementation.
	 * 
	 * @return An instance of the default cipher operations implementation, AES in CBC mode.
	 */
	public static CipherOperations createDefaultCipher() {
		return new DefaultStreamCipher();
	}

	/**
	 * Creates an instance of a password based cipher.
	 * 
	 * @param password
	 *            The password used to secure data.
	 * @return A password based cipher.
	 */
	public static CipherOperations createCipher(String password) {
		return new PasswordStreamCipher(password);
	}

	/**
	 * Returns a {@link TeeKeyStore} selected by the default priority order.
	 * 
	 * @param context
	 * @return The selected {@link TeeKeyStore} implementation.
	 * @throws SecurityFactoryException
	 */
	public static TeeKeyStore createSecureStorage(Context context) throws SecurityFactoryException {
		return createSecureStorage(context, new Bundle());
	}

	/**
	 * <p>
	 * This returns a {@link TeeKeyStore} based on a priority order. <br>
	 * By default, the methods are tried in order until a method works. By passing in a comma separated ‘keyStoreOrder’ string in the extra arguments parameter bundle, it is possible to override this default
	 * priority order, e.g.:
	 * </p>
	 * <ul>
	 * <li>keyStoreOrder = HardwareOS</li>
	 * <li>keyStoreOrder = HardwareKeystore,SoftwareKeystore</li>
	 * <li>keyStoreOrder = Software</li>
	 * </ul>
	 * <p>
	 * Setting ‘useSpecifiedKeyStore’ to true tries the methods even if they report being unavailable.
	 * </p>
	 * 
	 * @param context
	 * @param extraArgs
	 *            Optional parameters for security methods
	 * @return The selected {@link TeeKeyStore} implementation.
	 * @throws SecurityFactoryException
	 */
	public static TeeKeyStore createSecureStorage(Context context, Bundle extraArgs) throws SecurityFactoryException {
		// Throws SecurityFactoryException before any provider is touched if CryptoManager has not
		// been initialised.
		ensureInitialized();
		TeeKeyStore result = null;
		List<String> preferredMethods = getKeyStoreOrder(extraArgs);
		// The first provider that returns storage wins. Unrecognised or unavailable names are
		// skipped, and a provider that throws is logged so the next one can be tried.
		for (String method : preferredMethods) {
			KeystoreProvider provider = methodsByName.get(method);
			if (provider == null) {
				Log.w("DAON", "Ignoring unrecognized security method: " + method);
			} else if (!isSpecifiedKeyStoreRequested(extraArgs) && !provider.isAvailable()) {
				Log.w("DAON", "Ignoring unavailable security method: " + method);
			} else {
				try {
					result = provider.createStorage(context, extraArgs);
					// Methods later in the order are never tried once one succeeds.
					break;
				} catch (Exception ex) {
					Log.e("DAON", "Failed to get secure storage implementation for security method: " + method + ". Try next method if possible.", ex);
				}
			}
		}
		// Result is still null only if every listed method was skipped or failed, including when
		// the order names only unknown methods.
		if (result == null) {
			throw new SecurityFactoryException("No secure storage implementation could be created.");
		}
		return result;
	}

	/**
	 * Creates password based secure storage. Without a password the default priority order is used.
	 * 
	 * @param context
	 * @param password
	 *            The secret used to secure keys.
	 * @return An instance of password based secure storage.
	 * @throws SecurityFactoryException
	 */
	public static TeeKeyStore createSecureStorage(Context context, String password) throws SecurityFactoryException {
		// A null password goes through the default priority order, which checks initialisation. A
		// non-null password builds SoftwareStorage directly, without that check.
		if (password == null) {
			return createSecureStorage(context, new Bundle());
		} else {
			// Strong algorithm
			return new SoftwareStorage(context, new PasswordStreamCipher(password), 
					CipherKeys.getKey(context, CryptoManager.ALGORITHM));
		}
	}

	/**
	 * Creates password based secure storage. Without a password the priority order from the extra arguments is used.
	 * 
	 * @param context
	 * @param password
	 *            The secret used to secure keys.
	 * @param extraArgs
	 *            Optional parameters for security methods
	 * @return An instance of password based secure storage.
	 * @throws SecurityFactoryException
	 */
	public static TeeKeyStore createSecureStorage(Context context, String password, Bundle extraArgs) throws SecurityFactoryException {
		// Initialisation is checked here for both branches.
		ensureInitialized();
		if (password == null) {
			// With a null password the keyStoreOrder and useSpecifiedKeyStore options in extraArgs
			// apply. Otherwise they are not consulted.
			return createSecureStorage(context, extraArgs);
		} else {
			// Strong algorithm
			return new SoftwareStorage(context, new PasswordStreamCipher(password), 
					CipherKeys.getKey(context, CryptoManager.ALGORITHM));
		}
	}

	/**
	 * A missing bundle or key means false, so availability is checked.
	 */
	private static boolean isSpecifiedKeyStoreRequested(Bundle extraArgs) {
		boolean result = false;
		if (extraArgs != null) {
			result = extraArgs.getBoolean("useSpecifiedKeyStore", false);
		}
		return result;
	}

	/**
	 * Uses the same selection rules as createSecureStorage(Context, Bundle) but calls createCrypto
	 * on the provider.
	 */
	public static KeyStoreManager createKeyStore(Context context, Bundle extraArgs) throws SecurityFactoryException {
		ensureInitialized();
		KeyStoreManager result = null;
		List<String> preferredMethods = getKeyStoreOrder(extraArgs);
		for (String method : preferredMethods) {
			KeystoreProvider provider = methodsByName.get(method);
			if (provider == null) {
				Log.w("DAON", "Ignoring unrecognized security method: " + method);
			} else if (!isSpecifiedKeyStoreRequested(extraArgs) && !provider.isAvailable()) {
				Log.w("DAON", "Ignoring unavailable security method: " + method);
			} else {
				try {
					result = provider.createCrypto(context, extraArgs);
					break;
				} catch (Exception ex) {
					Log.e("DAON", "Failed to get secure storage implementation for security method: " + method + ". Try next method if possible.", ex);
				}
			}
		}
		if (result == null) {
			throw new SecurityFactoryException("No secure key store implementation could be created.");
		}
		return result;
	}

	/**
	 * A non-null password always yields a FileKeyStore and ignores keyStoreOrder. extraArgs is
	 * still passed to FileKeyStore.
	 */
	public static KeyStoreManager createKeyStore(Context context, String password, Bundle extraArgs) throws SecurityFactoryException, NoSuchAlgorithmException {
		ensureInitialized();
		if (password == null) {
			return createKeyStore(context, extraArgs);
		} else {
			// Strong algorithm
			return new FileKeyStore(context, new PasswordStreamCipher(password), 
					CipherKeys.getKey(context, CryptoManager.ALGORITHM), extraArgs);
		}
	}

	private static List<String> getKeyStoreOrder(Bundle extraArgs) {
		// Returns the shared default list itself, so callers must only read it.
		List<String> preferredMethods = SecureStorageFactory.methodOrder;
		if (extraArgs != null) {
			List<String> fromExtraArgs = parseKeyStoreOrder(extraArgs.getString("keyStoreOrder"));
			// Only a non-empty parsed list overrides the default. A missing key or an empty string
			// keeps the default order.
			if (fromExtraArgs != null && fromExtraArgs.size() > 0) {
				preferredMethods = fromExtraArgs;
			}
		}
		return preferredMethods;
	}

	/**
	 * Returns null for null and an empty list for "". Entries are trimmed, e.g. "HardwareKeystore,
	 * Software" gives [HardwareKeystore, Software]. " , " gives ["", ""], which overrides the
	 * default; both entries are then unrecognised and creation fails. String.split drops trailing
	 * empties, so "Software," gives [Software].
	 */
	private static List<String> parseKeyStoreOrder(String order) {
		List<String> result = null;
		if (order != null) {
			result = new ArrayList<>();
			if (order.length() > 0) {
				String[] orderList = order.split(",");
				for (String method : orderList) {
					result.add(method.trim());
				}
			}
		}
		return result;
	}

	private static void ensureInitialized() throws SecurityFactoryException {
		if (!CryptoManager.getInstance().isInitialized()) {
			throw new SecurityFactoryException("The crypto SDK has not been initialized.");
		}
	}
}
