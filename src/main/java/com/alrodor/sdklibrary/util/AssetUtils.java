/*
 * Reads bundled assets and encodes bitmaps; the open methods return null instead of throwing when
 * an asset can't be opened.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtils {

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream openAsset(Context context, String assetName) {
        InputStream stream;
        try {
            stream = context.getAssets().open(assetName);
        } catch (IOException e) {
            stream = null;
        }
        return stream;
    }

    /**
     * readLine strips line breaks, so lines are joined with nothing between them, for example
     * "a\nb" gives "ab"; an asset that can't be opened gives "", and a read that fails partway
     * keeps the lines already read.
     */
    public static String readAssetAsString(String fileName, Context context) {
        String line = "";
        StringBuilder buffer = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(fileName)))) {
            while ((line = bf.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ignored) {
        }
        return buffer.toString();
    }

    /**
     * 将Bitmap转换为JPEG字节数据
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the maximum, and the whole JPEG is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    public static AssetFileDescriptor openAssetFd(Context context, String assetName) {
        AssetFileDescriptor fd;
        try {
            // openFd throws IOException for an asset stored compressed, so such assets give null
            // here.
            fd = context.getAssets().openFd(assetName);
        } catch (IOException e) {
            fd = null;
        }
        return fd;
    }
}
