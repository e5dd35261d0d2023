package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.sdk.crypto.envelope.AlgorithmFactory;
import com.qualevik.sdk.crypto.envelope.EncryptedPayload;
import com.qualevik.sdk.crypto.envelope.EncryptionAlgorithm;
import com.qualevik.sdk.crypto.envelope.PublicKeyParameters;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * This class encrypts the data of Extension objects that match the parameter
 * list passed into the encryptExtensions method. If a match is found, the
 * Extension's data is encrypted with a generated data key. The data key is wrapped
 * with the public key passed into the SDK. The wrapped key is then returned
 * as part of a Bundle.
 */
public class PiiDataEncryptor {

    private EncryptionAlgorithm encryptor;
    private Bundle params;

    /**
     * Check for an Extension id match in the given names array.
     * @param extension the Extension
     * @param names an array of names to match the Extension id.
     * @return true if there is a match.
     */
    private boolean matchesExtension(Extension extension, String[] names) {

        boolean result = false;

        // A null extension or a null names array never matches.
        if ((extension != null) && (names != null)) {
            for (String name : names) {
                if (extension.id.equals(name)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * "dek" must hold an X.509-encoded RSA public key. Missing bytes raise NoDekException rather
     * than a key spec error.
     */
    private PublicKey buildPublicKey(Bundle params) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] pubKeyBytes = params.getByteArray("dek");

        if (pubKeyBytes == null) {
            throw new NoDekException("No DEK provided in input parameters to PIIDataEncryptor");
        }

        KeyFactory kFactory = KeyFactory.getInstance("RSA");
        return kFactory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
    }


    /**
     * Encrypt any Extensions that match those in the given names array. Any matching Extensions
     * have their data field encrypted and subsequently base 64 encoded.
     * @param extensions a list of Extensions.
     * @param names names of Extensions whose data is to be encrypted.
     * @return a Bundle containing the IV and encrypted DEK. The encrypted data is written into the input Extensions.
     */
    public Bundle encryptExtensions(List<Extension> extensions, String[] names) {

        // init must have succeeded before encryption.
        if (params == null) {
           throw new IllegalStateException("PIIDataEncryptor not initalised");
        }

        Bundle result = new Bundle();

        // The last payload produced, holding the IV and the key wrapped with the RSA public key
        // passed into the SDK.
        EncryptedPayload wrapppedSymmetricKeyPayload = null;

        // Null or empty inputs return an empty bundle and leave the extensions untouched.
        if ((extensions != null) && (names != null)) {

            if (names.length > 0) {

                for (Extension e : extensions) {

                    // Data is encoded as URL-safe Base64 with no line breaks, so it stays a
                    // single-line string.
                    if (matchesExtension(e, names)) {

                        // Extensions with null data are skipped and keep null. Each match is
                        // encrypted in its own call, so only the payload from the last one
                        // survives the loop.
                        if (e.data != null) {
                            // Do the encryption.
                            wrapppedSymmetricKeyPayload = (EncryptedPayload) encryptor.encrypt(e.data.getBytes());

                            // Set the Extension's data field to the encrypted data.
                            e.data = Base64.encodeToString(wrapppedSymmetricKeyPayload.getPayload(),
                                    Base64.NO_WRAP | Base64.URL_SAFE);
                        }
                    }
                }

                // Set the IV and DEK into response params
                if (wrapppedSymmetricKeyPayload != null) {
                    // If nothing was encrypted, the bundle stays empty. Otherwise iv and edek come
                    // from the last encrypted extension.
                    result.putByteArray("iv", wrapppedSymmetricKeyPayload.getIv());
                    result.putByteArray("edek", wrapppedSymmetricKeyPayload.getWrappedKey());
                }
            }
        }

        return result;
    }

    /**
     * Initialise the PiiDataEncryptor with input parameters.
     * @param params a bundle containing the encoded DEK.
     * @throws NoSuchAlgorithmException if the RSA algorithm is not available.
     * @throws InvalidKeySpecException if the key in params is invalid.
     */
    public void init(@NonNull Bundle params) throws NoSuchAlgorithmException, InvalidKeySpecException {

        // @NonNull is only an annotation; this check turns null into an exception with a message.
        if (params != null) {

            this.params = null;
            PublicKey key = buildPublicKey(params);

            encryptor = AlgorithmFactory.getAlgorithm("CDEM1");

            PublicKeyParameters p = new PublicKeyParameters(key);
            // The optional "iv" from params is passed through as parameter data and may be null.
            p.setData(params.getByteArray("iv"));
            encryptor.setParameters(p);
            this.params = params;
        } else {
            throw new NullPointerException("Null params send to PIIDataEncryptor");
        }
    }
}
