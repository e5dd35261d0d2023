/*
 * Exercises the store StorageUtils hands out. Values must survive a fresh instance and must not
 * appear as plain text in the files directory. Failed attempts escalate from a timed lock to a
 * permanent one, and a code checked through checkValue clears them. Every test calls
 * SdkTestSupport.start() first, which empties StorageUtils' cached store so each test builds its
 * own. The last test forces a pre-Marshmallow SDK_INT to check that the cipher key survives being
 * created a second time.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.crypto.cipher.CipherKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** EncryptedLockStore, the store StorageUtils hands out: values and the lockout rules kept in it. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    @Test
    public void keepsValuesEncryptedAndReadsThemBack() throws Exception {
        Application app = SdkTestSupport.start();
        SecureStorage storage = StorageUtils.getStorage(app);
        storage.put("weak.codes", "1234,0000");
        // a fresh store over the same files reads it back
        ReflectionHelpers.setStaticField(StorageUtils.class, "storage", null);
        assertEquals("1234,0000", StorageUtils.getStorage(app).getString("weak.codes"));
        // A key that was never put reads back as null.
        assertNull(StorageUtils.getStorage(app).getString("never.stored"));
        // Scans every file in the app's private files directory for the plain value, so a store
        // that wrote it unencrypted there fails.
        for (String file : app.fileList()) {
            assertFalse(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath())).contains("1234,0000"));
        }
    }

    @Test
    public void lockoutsLockForAWhileThenForGoodAndAnUnlockCodeClearsThem() throws Exception {
        Application app = SdkTestSupport.start();
        SecureStorage storage = StorageUtils.getStorage(app);
        // A random id keeps this test's lock state apart from any other id in the store.
        String id = UUID.randomUUID().toString();
        assertEquals(Authenticator.Lock.UNLOCKED, storage.getKeyLock(id));
        // The key is stored with "2" as its algorithm argument; after the unlock code the store
        // reports "1", which the last assertion pins down.
        storage.putKey(id, "2", null, null);
        // The escalation being checked: the first failure returns TEMPORARY with 30 lock seconds,
        // the second raises the lock to 45 seconds, and the third returns PERMANENT.
        assertEquals(Authenticator.Lock.TEMPORARY, storage.recordFailedAttempt(id));
        assertEquals(30, storage.getLockSeconds(id));
        storage.recordFailedAttempt(id);
        assertEquals(45, storage.getLockSeconds(id));
        assertEquals(Authenticator.Lock.PERMANENT, storage.recordFailedAttempt(id));
        // an unlock code from the server clears the lockouts, once per code
        assertTrue(storage.checkValue(id, "code-1"));
        assertEquals(Authenticator.Lock.UNLOCKED, storage.getKeyLock(id));
        assertFalse(storage.checkValue(id, "code-1"));
        assertEquals("1", storage.getKeyAlgorithm(id));
    }

    @Test
    public void aLockSetAfterAnUnlockCodeCanBeRead() throws Exception {
        Application app = SdkTestSupport.start();
        SecureStorage storage = StorageUtils.getStorage(app);
        String id = UUID.randomUUID().toString();
        // A failure is recorded for an id that was never put.
        storage.recordFailedAttempt(id);
        assertTrue(storage.checkValue(id, "code-1"));
        // Neither the accepted code nor remove(id) clears this lock: after both, getKeyLock still
        // reports TEMPORARY and the timestamp is above zero.
        storage.remove(id);
        assertEquals(Authenticator.Lock.TEMPORARY, storage.getKeyLock(id));
        assertTrue(storage.getTimestamp(id) > 0);
    }

    @Test
    public void aCipherKeyKeptInTheKeyFileBeforeMarshmallowLoadsAgain() throws Exception {
        Application app = SdkTestSupport.start();
        // The real SDK_INT is saved and restored in finally so later tests in the same JVM see the
        // actual level. LOLLIPOP_MR1 is API 22, just below Marshmallow.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // Two separate CipherKeyManager instances must yield byte-identical keys, so the key
            // has to come from stored state rather than from instance fields.
            byte[] key = new CipherKeyManager().getOrCreateCipherKey(app).getEncoded();
            // the next start reads the key file's passwords back from s2.dat and s3.dat
            assertArrayEquals(key, new CipherKeyManager().getOrCreateCipherKey(app).getEncoded());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
