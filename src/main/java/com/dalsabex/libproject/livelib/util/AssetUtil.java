package com.dalsabex.libproject.livelib.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public class AssetUtil {

    /**
     * Opens a sound clip stored uncompressed in the assets; a missing clip gives null.
     */
    public static AssetFileDescriptor openSoundAsset(Context context, String path) {
        try {
            return context.getAssets().openFd(path);
        } catch (IOException e) {
            Logger.error(AssetUtil.class.getName(), "open " + path + ": " + e.getMessage());
            return null;
        }
    }
}
