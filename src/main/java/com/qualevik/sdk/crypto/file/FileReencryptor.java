/*
 * Walks the app's private files and rewrites, in place, each one whose name ends in ".public" or
 * ".private", passing it through a SecureCipher. reencryptFiles reads a whole file with readFile,
 * passes the bytes to transform and writes the result back under the same name with writeFile.
 * Nothing happens when the cipher reports it is unavailable.
 */
package com.qualevik.sdk.crypto.file;

import android.content.Context;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureCipher;
import com.qualevik.sdk.crypto.SecureCipherFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileReencryptor {

    private static String publicSuffix = ".public";
    private static String privateSuffix = ".private";

    public static void reencryptFiles(Context context) {
        SecureCipher cipher = SecureCipherFactory.create(context);
        if (cipher.isAvailable()) {
            String[] files = context.fileList();
            for (String fileName : files) {
                if (fileName.endsWith(publicSuffix) || fileName.endsWith(privateSuffix)) {
                    try {
                        byte[] encrypted = readFile(context, fileName);
                        byte[] reencrypted = cipher.transform(encrypted);
                        writeFile(context, fileName, reencrypted);
                    } catch (Exception e) {
                        Log.e("DAON", "Failed to re-encrypt file: " + fileName, e);
                    }
                }
            }
        }
    }

    private static void writeFile(Context context, String fileName, byte[] data) throws IOException {
        // MODE_PRIVATE replaces any existing contents, so the file ends up holding only the new
        // bytes.
        FileOutputStream fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
        try {
            fos.write(data);
        } finally {
            if (fos != null) fos.close();
        }
    }

    private static byte[] readFile(Context context, String fileName) throws IOException {
        FileInputStream fis = context.openFileInput(fileName);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[fis.available()];
        try {
            fis.read(buffer);
        } finally {
            byteArrayOutputStream.close();
            fis.close();
        }
        return buffer;
    }

}
