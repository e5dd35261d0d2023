package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

/**
 * Params implementation that includes a sequence count and a sequence nonce.
 *
 */
public class SequencedNonceParams implements Parameters {

    private int sequence;
    private byte[] nonce;

    /**
     * Default constructor
     */
    public SequencedNonceParams() {
    }
    /**
     * Constructor
     * @param sequence value between 0 and 255
     * @param nonce  nonce length &gt;= 8 and &lt;= 255
     */
    public SequencedNonceParams(int sequence, @NonNull byte[] nonce) {

        if (sequence < 0 || sequence > 255)
            throw new IllegalArgumentException ("Illegal sequence value. Valid range: 0-255. Supplied value: " + sequence);
        if (nonce.length < 8 || nonce.length > 255)
            throw new IllegalArgumentException ("Illegal nonce length. Valid range: 8-255. Length of supplied nonce: " + nonce.length);

        this.sequence = sequence;
        this.nonce = nonce;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getNonce() {
        return nonce;
    }

}
