/*
 * Identifies GIF files by their first six bytes rather than by their file name.
 */
package com.belnoro.chat.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTypeUtil {
    /** True when the file starts with a GIF signature ("GIF87a" or "GIF89a"). */
    public static boolean isGifFile(String path) {
        if (path == null) return false;
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(path)) {
            // A null path, a file shorter than six bytes or a read error all give false.
            if (in.read(head) != 6) return false;
        } catch (IOException e) {
            return false;
        }
        String sig = new String(head, java.nio.charset.StandardCharsets.US_ASCII);
        return sig.equals("GIF87a") || sig.equals("GIF89a");
    }
}
