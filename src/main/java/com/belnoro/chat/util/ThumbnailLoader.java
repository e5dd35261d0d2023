/*
 * Makes a video thumbnail off the main thread and posts it to the caller's Handler. A pooled
 * thread first tries the platform mini thumbnail, then a frame from MediaMetadataRetriever. If
 * both fail it sets arg1 to 10, and if the file doesn't exist it loads the load-error image. The
 * Message always arrives with what = 598 and obj set to the bitmap, which is null when the file
 * exists but no frame could be read.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.belnoro.chat.R;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.util.HashMap;

public class ThumbnailLoader {

    /**
     * The handler is run on its own Looper's thread, so a Handler created on the main thread can
     * update views directly.
     */
    public static void loadVideoThumbnail(final String path, final Handler handler, final Context context) {
        PoolThreads.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap == null) {
                    bitmap = extractVideoFrame(path, 240, 280, context);
                }
                if (bitmap == null) {
                    final File file = new File(path);
                    // arg1 = 10 tells the receiver that both extraction attempts failed, whether
                    // or not a placeholder was loaded.
                    message.arg1 = 10;
                    if (!file.exists()) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.chat_img_load_error);
                    }
                }
                message.obj = bitmap;
                message.what = 598;
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Reads a representative frame of the video, or returns null if the source can't be opened or
     * decoded.
     */
    @RequiresApi(api = 10)
    private static Bitmap extractVideoFrame(String path, int width, int height, Context context) {

        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            // Passing a header map selects the overload that accepts a network URL as well as a
            // local path.
            mm.setDataSource(path, new HashMap<String, String>());
            return mm.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            Logger.getInstance().error(ThumbnailLoader.class, "IllegalArgumentException", ex);
        } catch (RuntimeException ex) {
            Logger.getInstance().error(ThumbnailLoader.class, "RuntimeException", ex);
        } finally {
            try {
                // Runs in finally so the retriever is freed on every path. Any failure of release
                // itself is ignored, and the return value is unaffected.
                mm.release();
            } catch (RuntimeException | java.io.IOException ex) {

            }
        }
        return null;
    }
}
