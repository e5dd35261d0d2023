/*
 * Stand-in for outside code (text.converter.core.StringDecoder, not served by any registry): the
 * Simplified-to-Traditional Chinese converter that the speech input and AppUtils.convertString use.
 * Written from its callers; the conversion is handed on to the served opencc4j library.
 */
package text.converter.core;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public final class StringDecoder {

    private static final StringDecoder INSTANCE = new StringDecoder();

    private StringDecoder() {
    }

    public static StringDecoder getInstance() {
        return INSTANCE;
    }

    /** The text in Traditional Chinese characters. */
    public String decode(String text) throws IOException {
        try {
            return ZhConverterUtil.toTraditional(text);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
