/*
 * Parameters must be set before encrypt, and Cdem1Algorithm rejects any other than
 * PublicKeyParameters.
 */
package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

public interface EncryptionAlgorithm {

	public @NonNull
	String getAlgorithmId();

	public void setParameters(@NonNull Parameters params);

	public Payload encrypt(@NonNull byte[] data);
}
