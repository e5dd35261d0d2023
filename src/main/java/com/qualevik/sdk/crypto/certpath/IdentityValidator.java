package com.qualevik.sdk.crypto.certpath;

import android.util.Log;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * A standard implementation of the IdentityChecker interface. This implementation compares the
 * DNS subject alternative names of the end-entity certificate with the identifier; a missing
 * identifier is accepted without validation.
 *
 */
public class IdentityValidator implements IdentityChecker {

    @Override
    public boolean validate(X509Certificate cert, String identifier) throws CertificateParsingException {

        if (identifier == null || identifier.length() <= 0) {
            Log.w("DAON", "Data Encryption Certificate identifier not provided. Unable to validate certificate identity.");
            return true;
        }

        Log.d("DAON", "Validate certificate identity. Certificate Identifier: " + identifier);
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();

        if (altNames != null) {
            for (List<?> item : altNames) {
                Integer type = (Integer) item.get(0);
                if (type == 2) {
                    String altName = (String) item.get(1);
                    if (altName.equals(identifier)) {
                        Log.d("DAON", "Certificate identity validated successfully.");
                        return true;
                    }
                }
            }
        }
        Log.d("DAON", "Certificate identity not validated successfully.");
        return false;
    }

}
