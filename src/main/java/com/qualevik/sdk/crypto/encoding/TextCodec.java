package com.qualevik.sdk.crypto.encoding;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for classes that encode/decode text.
 * 
 */
public interface TextCodec {

    /**
     * Decode of the encoded text
     * 
     * @param is  the input stream containing the encoded data
     * @return the decoded text.
     */
    public String decode(InputStream is);

    
    /**
     * Encode the supplied text
     * 
     * @param clearText - The text to be encoded
     * @param os - the output stream to which the encoded data will be written
     */
    public void encode(String clearText, OutputStream os);
}
