/*
 * Renders a share image from PicShareData and a source bitmap in the background. The image is then
 * either saved to the pictures folder and scanned, or saved to app storage and handed to a share
 * target. The path returned by doInBackground decides in onPostExecute whether the optional
 * callback gets onSuccess or onError.
 */
package com.brilalix.com.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brilalix.com.bean.picedit.PicShareData;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.PictureEditUtil;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.fileprovider.ImageSelector;

import java.io.File;

public class PicShareTask extends AsyncTask<String, Void, String> {
    private Context context;
    private PicShareData shareData;
    private ShareCallback callback;
    private Bitmap bitmap;

    public PicShareTask(Context context, PicShareData shareData, Bitmap bitmap, ShareCallback callBack) {
        this.context = context;
        this.shareData = shareData;
        this.callback = callBack;
        this.bitmap = bitmap;
    }

    /**
     * Does nothing when the bitmap is null or the name is empty. Named targets receive the bitmap
     * and name. "other" instead shares a file URI built from the app storage path plus the name,
     * so the file must already be saved there.
     */
    private void shareTo(String type, String name, Bitmap bitmap) {
        if (bitmap != null && !TextUtils.isEmpty(name)) {
            switch (type) {
                case "weixin":
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_WECHAT);
                    break;
                case "whatsapp":
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_WHATSAPP);
                    break;
                case "line":
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_LINE);
                    break;
                case "email":
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_EMAIL);
                    break;
                case "other":
                    ShareUtil.shareImage(context, ImageSelector.getFileUri(context, FileUtil.getAppStoragePath() + File.separator + name));
                    break;
                // An unknown type shares nothing, yet doInBackground still returns the saved path,
                // so the callback reports success.
                default:
                    break;
            }
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String savedPath = null;
        Bitmap generatedBm = PictureEditUtil.createShareImage(context, shareData.getData(),
                shareData.getLanguage(), bitmap);
        if (!"local".equals(shareData.getShareType())) {
            // The marker is checked on every run, so a deleted one is recreated before the next
            // save.
            if (!FileUtil.hasNoMediaFile()) {
                FileUtil.createNoMediaFile();
            }
            savedPath = FileUtil.saveBitmapToDir(FileUtil.getAppStoragePath(), generatedBm, true);
            if (savedPath != null) {
                File file = new File(savedPath);
                shareTo(shareData.getShareType(), file.getName(), generatedBm);
            }
        } else {
            // For "local" the image is only saved and scanned, never passed to shareTo.
            savedPath = FileUtil.saveBitmapToPictures(generatedBm);
            FileUtil.scanMediaFile(context, savedPath);
        }
        return savedPath;
    }

    @Override
    protected void onPostExecute(String savedPath) {
        super.onPostExecute(savedPath);
        if (callback != null) {
            if (savedPath != null) {
                callback.onSuccess(savedPath);
            } else {
                callback.onError("Save image failure");
            }
        }
    }

    public static abstract class ShareCallback {
        public abstract void onSuccess(String savePath);

        public abstract void onError(String msg);
    }
}
