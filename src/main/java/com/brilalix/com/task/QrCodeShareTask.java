/*
 * Builds a QR code image in the background from the URL, size, text and share type in an
 * FPSQRCodeBean, with the fps_logo mipmap as an embedded icon. It then saves the image and either
 * shares it or stores it in the pictures folder. mode picks the image: 1 draws the code together
 * with the text, and 0 draws the code alone. The saved path returned by doInBackground decides
 * whether the optional callback gets onSuccess or onError on the main thread.
 */
package com.brilalix.com.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brilalix.com.R;
import com.brilalix.com.bean.FPSQRCodeBean;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.PictureEditUtil;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;

import java.io.File;

public class QrCodeShareTask extends AsyncTask<String, Void, String> {
    private Context context;
    private FPSQRCodeBean qrData;
    private QrShareCallback callback;
    /**
     * Only 0 and 1 produce an image; any other value leaves the bitmap null when it is saved.
     */
    private int mode;

    public QrCodeShareTask(Context context, FPSQRCodeBean qrData, QrShareCallback callback, int mode) {
        this.context = context;
        this.qrData = qrData;
        this.callback = callback;
        this.mode = mode;
    }

    /**
     * Every branch first requires a non-null bitmap and a non-empty name. An unknown type does
     * nothing, and the task still reports success.
     */
    private void shareTo(String type, String name, Bitmap bitmap) {
        switch (type) {
            case "weixin":
                if (bitmap != null && !TextUtils.isEmpty(name)) {
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_WECHAT);
                }
                break;
            case "whatsapp":
                if (bitmap != null && !TextUtils.isEmpty(name)) {
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_WHATSAPP);
                }
                break;
            case "line":
                if (bitmap != null && !TextUtils.isEmpty(name)) {
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_LINE);
                }
                break;
            case "email":
                if (bitmap != null && !TextUtils.isEmpty(name)) {
                    ShareUtil.shareByType(context, name, bitmap, ShareType.SHARE_TYPE_EMAIL);
                }
                break;
            case "other":
                if (bitmap != null && !TextUtils.isEmpty(name)) {
                    // Shares a file URI rather than the bitmap, so it relies on doInBackground
                    // having already saved the file under this name in app storage.
                    ShareUtil.shareImage(context, ImageSelector.getFileUri(context, FileUtil.getAppStoragePath() + File.separator + name));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = qrData.getQrcode();
        String platform = qrData.getShareType();
        String size = qrData.getSize();
        String text = qrData.getText();
        // size must be a decimal integer string; otherwise parseInt throws NumberFormatException,
        // which is not caught here. The parsed value is passed as both size arguments to either
        // image builder.
        int qrSize = Integer.parseInt(size);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.fps_logo);
        Bitmap bm = null;
        if (mode == 1) {
            bm = PictureEditUtil.createQrWithText(context, text, url, qrSize, icon);
        } else if (mode == 0) {
            bm = QRCodeEncoder.createQrCode(url, qrSize, qrSize, icon);
        }
        String savedPath = null;
        // Anything other than "local", including an unknown share type, is saved to app storage. A
        // failed save returns null and skips sharing.
        if (!"local".equals(platform)) {
            if (!FileUtil.hasNoMediaFile()) {
                FileUtil.createNoMediaFile();
            }
            savedPath = FileUtil.saveBitmapToDir(FileUtil.getAppStoragePath(), bm, true);
            if (savedPath != null) {
                File file = new File(savedPath);
                shareTo(platform, file.getName(), bm);
            }
        } else {
            // The "local" branch never shares; it saves to the pictures folder and triggers a
            // media scan of that path.
            savedPath = FileUtil.saveBitmapToPictures(bm);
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

    public static abstract class QrShareCallback {
        public abstract void onSuccess(String savePath);

        public abstract void onError(String msg);
    }
}
