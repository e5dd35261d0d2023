package com.qualevik.sdk.authenticator.storage.impl;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.crypto.TeeKeyStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

/***
 * Handles the set up and tracking of the locks associated with the given key.
 * 
 * Entry suffixes: -a001 attempt count, -a002/-a005 last values, -a003/-a004 value attempt counts,
 * -a007 last attempt time, -a008 max attempts, -a009 base timeout, -a00a timeout increment, -a00b sign timeout.
 */
public class EncryptedLockStore implements SecureStorage {

	/**
	 * Every lock field is its own entry in this store, named by the lock key plus one of the
	 * suffixes listed above.
	 */
	private TeeKeyStore store;
	
	/***
	 * Create a new instance of a LockStore for the specified KeyStore implementation.  This class depends on <code>hasKey</code> returning
	 * true where a key with the specified name has already been created.
	 * 
	 * @param store The store to put the locks in.
	 */
	public EncryptedLockStore(TeeKeyStore store) {
		this.store = store;
	}
	
	/***
	 * Check if the lock for the given number of attempts is still within its timeout.
	 * @param key The key that the lock is for
	 * @param attemptCount The number of attempts made
	 * @return true if locked.
	 * @throws FileNotFoundException 
	 */
	private boolean isLockActive(String key, int attemptCount) throws FileNotFoundException {

		// Defaults are in milliseconds: a 30000 ms base lock, plus 15000 ms for each attempt after
		// the first.
		String base = getKeyValue(key + "-a009", "30000");
		String increment = getKeyValue(key + "-a00a", "15000");
		
		int base_i = Integer.valueOf(base);
		int increment_i = Integer.valueOf(increment);

		// The sum is computed in int and only then widened to long. Example with defaults and
		// attemptCount 3: 30000 + 2 * 15000 = 60000 ms.
		long lockResetAt = base_i + (attemptCount - 1) * increment_i;

		// Requires a -a007 entry. Long.valueOf on a null string throws NumberFormatException, and
		// recordFailedAttempt and remove always write -a007 alongside -a001.
		long timestamp = Long.valueOf(getString(key + "-a007"));

		// Locked while the time since the last attempt is shorter than the lock length. Example: a
		// 60000 ms lock with the attempt 40000 ms ago is still active.
		return (lockResetAt > (System.currentTimeMillis() - timestamp));
	}

	/***
	 * Increment the number of attempts for a lock
	 * @param key The key name
	 * @throws IOException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	private void incrementAttempts(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		// A missing entry starts the count at 1. A stored value that is not an integer throws
		// NumberFormatException.
		String val = getString(key);
		
		String newVal = "1";
		if (val != null) {
			int val_i = Integer.valueOf(val);
			newVal = String.valueOf(val_i + 1);
		}
		
		put(key, newVal);
	}

	/***
	 * Save the time the last attempt was made
	 * @param key The key name
	 * @throws IOException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeySpecException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 */
	private void recordLockTime(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		long timestamp = System.currentTimeMillis();

		// Stored as decimal milliseconds so isLockActive and getTimestamp can parse it back with
		// Long.valueOf.
		put(key, String.valueOf(timestamp));
	}
	
	/***
	 * Returns the underlying keystore
	 * @return The underlying keystore that the locks are stored in.
	 */
	@Override
	public TeeKeyStore getKeyStore() {
		return store;
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getString(String)
	 */
	@Override
	public String getString(String name) throws FileNotFoundException {
		String retval = null;
		
		// Returns null when the entry does not exist, and callers read null as "never set". Bytes
		// are decoded with the platform charset, matching put.
		if (store.hasKey(name)) {
			byte[] value = store.loadKey(name);
			retval = new String(value);
		}
		
		return retval;
	}



	/***
	 * (non-Javadoc)
	 * @see SecureStorage#put(String, String)
	 */
    @Override
    public void put(String name, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        store.storeKey(name, value.getBytes());
    }
    
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#putKey(String, String, String, String)
	 */
	@Override
	public void putKey(String name, String attempts, String base,
			String increment) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		
        // A null argument leaves any stored value in place, so reads fall back to that value or to
        // the defaults 3, 30000 and 15000.
        if (attempts != null) {
            put(name + "-a008", attempts);
        }
        if (base != null) {
            put(name + "-a009", base);
        }
        if (increment != null) {
            put(name + "-a00a", increment);
        }
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getCurrentKeyId()
	 */
	@Override
	public String getCurrentKeyId() {
		return store.getName();
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getKeyValue(String, String)
	 */
	@Override
	public String getKeyValue(String key, String defValue) throws FileNotFoundException {
        String retval = getString(key);

        if (retval != null) {
        	return retval;
        }
        else {
        	return defValue;
        }
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#deleteKey(String)
	 */
	@Override
	public boolean deleteKey(String appId) {
		return store.deleteKey(appId);
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#putSignTimeout(String, String)
	 */
	@Override
	public void putSignTimeout(String name, String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        // A null value leaves the stored -a00b entry unchanged.
        if (value != null) {
            put(name + "-a00b", value);
        }
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#hasEntry(String)
	 */
	@Override
	public boolean hasEntry(String entryName) {
        if (store.hasKey(entryName)) {
            return true;
        }
        else {
            return false;
        }
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#recordFailedAttempt(String)
	 */
	@Override
	public Authenticator.Lock recordFailedAttempt(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		// Record the count and timestamp
		incrementAttempts(id + "-a001");
		// The count goes up before the time is stamped, so getKeyLock judges this attempt too and
		// the temporary lock is timed from now.
		recordLockTime(id + "-a007");
		
		return getKeyLock(id);
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#checkValue(String, String)
	 */
	@Override
	public boolean checkValue(String key, String hash) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		boolean match = false;	

		String previousValue = getString(key + "-a002");
		
		if ((previousValue != null) && hash.equals(previousValue)) {
		}
		else {
			incrementAttempts(key + "-a003");
			put(key + "-a002", hash);
			
			deleteKey(key + "-a001");
			deleteKey(key + "-a007");
			
			match = true;
		}
		
		return match;
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getKeyAlgorithm(String)
	 */
	@Override
	public String getKeyAlgorithm(String key) {
		String retval = "0";
		
        try {
        	// Returns the -a003 count as text, or "0" when there is no entry or reading it throws.
        	String value = getString(key + "-a003");
        	if (value != null) {
        		retval = value;
        	}
        }
        catch (Exception e) {
        }
        
		return retval;
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#verifyKey(String, String)
	 */
	@Override
	public boolean verifyKey(String key, String hash) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		boolean valid = false;
		
		// Repeating the stored hash returns false and changes nothing. A new hash bumps -a004,
		// becomes the stored value and returns true.
		String previousValue = getString(key + "-a005");
		
		if ((previousValue != null) && hash.equals(previousValue)) {
		}
		else {
			incrementAttempts(key + "-a004");
			put(key + "-a005", hash);
			valid = true;
		}

		return valid;
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#remove(String)
	 */
	@Override
	public void remove(String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		put(key + "-a001", "2");
		if (!hasEntry(key + "-a007")) {
			recordLockTime(key + "-a007");
		}
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#resetAttempts(String)
	 */
	@Override
	public void resetAttempts(String key) {
		deleteKey(key + "-a001");
		deleteKey(key + "-a007");
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getLockSeconds(String)
	 */
	@Override
	public int getLockSeconds(String key) throws FileNotFoundException {
		// Returns 0 seconds when no attempt has been recorded.
		String attemptsStr = getString(key + "-a001");
		String baseStr = getKeyValue(key + "-a009", "30000");
		String incrementStr = getKeyValue(key + "-a00a", "15000");
		
		int countSecs = 0;
		if (attemptsStr != null) {
			int attempts = Integer.valueOf(attemptsStr);
			int base = Integer.valueOf(baseStr);
			int increment = Integer.valueOf(incrementStr);
			
			countSecs = countSecs + base;
			countSecs = countSecs + ((attempts - 1) * increment);
			
			// Integer division truncates. Example: 2 attempts with defaults gives 30000 + 15000 =
			// 45000 ms, so 45.
			countSecs = countSecs / 1000;
			
		}
		
		return countSecs;
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getSignTimeout(String)
	 */
	@Override
	public int getSignTimeout(String key) throws FileNotFoundException {
		int retval = 30000;

        String valueStr = getString(key + "-a00b");
        if (valueStr != null) {
        	retval = Integer.valueOf(valueStr);
        }
		
		return retval;
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getKeyLock(String)
	 */
	@Override
	public Authenticator.Lock getKeyLock(String key) throws FileNotFoundException {
		String attemptsStr = getString(key + "-a001");
		String maxStr = getKeyValue(key + "-a008", "3");
		
		Authenticator.Lock retval = Authenticator.Lock.UNLOCKED;

		if (attemptsStr != null) {
			int attempts = Integer.valueOf(attemptsStr);
			int max = Integer.valueOf(maxStr);
			
			// Only a count above max is permanent; reaching max still gives a temporary lock. This
			// is tested first, so isLockActive is not reached for a permanent lock.
			if (attempts > max) {
				retval = Authenticator.Lock.PERMANENT;
			}
			else if (isLockActive(key, attempts)) {
				retval = Authenticator.Lock.TEMPORARY;
			}
		}

		return retval;
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#invalidate(String)
	 */
	@Override
	public void invalidate(String key) {
        try {
			// Any failure is swallowed, so this increment is best effort.
			incrementAttempts(key + "-a004");
		} 
        catch (Exception e) {
		}
	}

	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getKeyName(String)
	 */
	@Override
	public String getKeyName(String key) {
		String retval = "0";
		
        try {
        	// Returns the -a004 count as text, or "0" when missing or unreadable.
        	String value = getString(key + "-a004");
        	if (value != null) {
        		retval = value;
        	}
        }
        catch (Exception e) {
        }
        
		return retval;
	}
	
	/***
	 * (non-Javadoc)
	 * @see SecureStorage#getTimestamp(String)
	 */
	@Override
	public long getTimestamp(String key) throws FileNotFoundException {
		String attemptsStr = getString(key + "-a001");
		String maxStr = getKeyValue(key + "-a008", "3");
		
		long timestamp = 0;		
		if (attemptsStr != null) {
			int attempts = Integer.valueOf(attemptsStr);
			int max = Integer.valueOf(maxStr);
			
			// -1 marks a permanent lock and 0 means no attempts were recorded. Otherwise the
			// result is the absolute time the lock ends.
			if (attempts > max) {
				timestamp = -1;
			}
			else {
				String baseStr = getKeyValue(key + "-a009", "30000");
				String incrementStr = getKeyValue(key + "-a00a", "15000");
				
				int base = Integer.valueOf(baseStr);
				int increment = Integer.valueOf(incrementStr);
				
				String str = getString(key + "-a007");
				// Example: last attempt at 1000 with 2 attempts and defaults gives 1000 + 45000 =
				// 46000.
				timestamp = Long.valueOf(str) + (base + (attempts-1) * increment);
			}
		}
		
		return timestamp;
	}

}
