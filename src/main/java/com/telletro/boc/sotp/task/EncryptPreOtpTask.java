/*
 * Keeps a pre-OTP value encrypted at rest with an RSA key pair in the Android Keystore. The string
 * constructors decrypt Base64 ciphertexts of the pre-OTP and an optional control timestamp with
 * the private key under the given alias. process then re-encrypts the pre-OTP with the public key
 * under keyAlias and writes it to a private app file, and readFromLocalAndDecrypt reverses that
 * step. GenerateOtpTask uses the no-argument constructor only to read the file back.
 */
package com.telletro.boc.sotp.task;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.util.KeyStoreHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EncryptPreOtpTask {
    /**
     * Alias used by encryptAndStore and readFromLocalAndDecrypt; the constructors' keyAlias
     * parameter does not change it.
     */
    private String keyAlias = "POTP_RSA_KEY";
    private byte[] preOtp;
    private byte[] controlTS;
    private final String preOtpFileName = "encPreOtp";

    public EncryptPreOtpTask() {
    }

    /**
     * Pre-OTP only; controlTS stays null.
     */
    public EncryptPreOtpTask(String encPreOtp, String keyAlias) {
        this(encPreOtp, null, keyAlias);
    }

    public EncryptPreOtpTask(String encPreOtp, String encControlTS, String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // If the alias is absent, nothing is decrypted and both values stay null, so process
            // then writes nothing.
            if (keyStore.containsAlias(keyAlias)) {
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
                try {
                    // Each value is decrypted separately, so a bad pre-OTP leaves preOtp null
                    // without stopping decryption of the control timestamp.
                    preOtp = KeyStoreHelper.decrypt(Base64.decode(encPreOtp.getBytes(), Base64.NO_WRAP), privateKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    preOtp = null;
                }

                if (encControlTS != null) {
                    try {
                        controlTS = KeyStoreHelper.decrypt(Base64.decode(encControlTS.getBytes(), Base64.NO_WRAP), privateKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                        controlTS = null;
                    }
                }
            }
        } catch (Exception e) {
            // Failure to open or load the keystore clears both values.
            preOtp = null;
            controlTS = null;
            e.printStackTrace();
        }
    }


    private void encryptAndStore() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Get the public key of the certificate from AndroidKeyStore
        PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
        Cipher cipher = null;
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // RSA with PKCS#1 padding encrypts a single block, so preOtp must be at most the key size
        // minus 11 bytes, e.g. 245 bytes for a 2048-bit key.
        byte[] preOtpTemp = cipher.doFinal(preOtp);
        FileOutputStream fos = null;
        // Without a context from FidoSdkHolder nothing is written and no error is raised;
        // otherwise each call overwrites the file.
        if (FidoSdkHolder.getContext() != null) {
            fos = FidoSdkHolder.getContext().openFileOutput(preOtpFileName, Context.MODE_PRIVATE);
            try {
                fos.write(preOtpTemp);
            } finally {
                fos.close();
            }
        }
    }

    public byte[] getControlTS() {
        return controlTS;
    }

    public void process() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Runs only on API 23 and later and only when the constructor decrypted a pre-OTP;
        // otherwise the stored file is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preOtp != null) {
            encryptAndStore();
        }
    }

    public byte[] readFromLocalAndDecrypt() throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
        // Throws if the file was never written; GenerateOtpTask catches that and falls back to a
        // dummy OTP.
        FileInputStream fis = FidoSdkHolder.getContext().openFileInput(preOtpFileName);
        byte[] read;
        try {
            // Reads the whole file in one call sized by available(), expecting the single RSA
            // block that encryptAndStore wrote.
            read = new byte[fis.available()];
            fis.read(read);
        } finally {
            fis.close();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(read);
    }
}
