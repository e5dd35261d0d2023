package com.qualevik.sdk.crypto.envelope;

public interface Payload {
	
	/**
	 * Get the payload
	 * @return the payload
	 */
	public byte[] getPayload();

}
