package com.qualevik.sdk.crypto.envelope;

import androidx.annotation.NonNull;

/**
 * Message encoded for transmission over the wire.  A nonce and a sequence number are prepended to the encrypted payload
 * in order to eliminate replay attacks
 *
 */
public class EncodedMessage implements Encodable {

    private byte[] body;
    private SequencedNonceParams params;

    /**
     * Constructor
     * @param body the body to encode with prepended nonce and sequence
     * @param params parameters to be used in the encoding
     */
    public EncodedMessage(@NonNull byte[] body, @NonNull SequencedNonceParams params) {
        this.body = body;
        this.params = params;
    }

    /**
     * Construct from an encoded message
     * @param encodedMessage previously encoded
     */
    public EncodedMessage(@NonNull byte[] encodedMessage) {

        // decode the nounce length
        byte[] nounce = new byte[encodedMessage[0] & 0xff];
        // decode the nounce
        System.arraycopy(encodedMessage, 1, nounce, 0, nounce.length);
        int sequenceValue = encodedMessage[nounce.length + 1] & 0xff;

        //decode the body
        int bodyProto = nounce.length + 1 + 1;  // 1 for length + 1 for sequence
        this.body = new byte[encodedMessage.length - bodyProto];
        System.arraycopy(encodedMessage, bodyProto, this.body, 0, this.body.length);
        this.params = new SequencedNonceParams(sequenceValue, nounce);

    }

    @Override
    public byte[] encode() {

        byte[] encodedBody = new byte[1 + params.getNonce().length + 1 + body.length];
        encodedBody[0] = (byte) params.getNonce().length;
        System.arraycopy(params.getNonce(),0, encodedBody, 1, encodedBody[0] & 0xff);
        encodedBody[(encodedBody[0] & 0xff) + 1] = (byte) (params.getSequence() & 0xFF);
        System.arraycopy(body, 0, encodedBody, (encodedBody[0] & 0xff) + 1 + 1, body.length);
        return encodedBody;
    }

    public SequencedNonceParams getParams() {
        return params;
    }

    public byte[] getBody() {
        return body;
    }
}
