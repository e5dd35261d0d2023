/*
 * Maps an algorithm ID to a new EncryptionAlgorithm instance, and only the CryptoConstants ID is
 * recognized, yielding Cdem1Algorithm.
 */
package com.qualevik.sdk.crypto.envelope;

import com.qualevik.sdk.crypto.envelope.cdem.Cdem1Algorithm;

import java.security.NoSuchAlgorithmException;

public class AlgorithmFactory {

	public static EncryptionAlgorithm getAlgorithm(String algorithmId) throws NoSuchAlgorithmException {
		// A null ID makes this string switch throw NullPointerException.
		switch (algorithmId) {
			case CryptoConstants.algorithmId: return new Cdem1Algorithm();
			default: throw new NoSuchAlgorithmException("Unrecognized algorithm ID: " + algorithmId);
		}
	}
}
