/*
 * Stand-in for outside code (util.codec.TextCodec, not served by any registry): the text form
 * of the ciphers' bytes. Written from its callers in com.evnevo.Tools.encrypt: Base64 (RFC 4648).
 */
package util.codec;

import java.util.Base64;

public final class TextCodec {
    private TextCodec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
