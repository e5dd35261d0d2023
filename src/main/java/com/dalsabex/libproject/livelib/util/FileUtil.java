/*
 * Reads a whole asset file into a UTF-8 string. Any IOException is logged through the SDK's
 * Logger, and an empty string is returned instead.
 */
package com.dalsabex.libproject.livelib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * Reads a text file from the app's assets; an unreadable file gives "".
     */
    public static String readFile(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // With a non-empty buffer, read blocks until it has at least one byte or returns -1 at
            // end of stream, so the loop stops only at the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(FileUtil.class.getName(), "read " + fileName + ": " + e.getMessage());
            return "";
        }
    }
}
