/*
 * Runs off the main thread as an AsyncTask: it takes the first UpdateFile, saves its MIME type
 * list, downloads each single file and then the archive, and reports progress to the handler as it
 * goes. A failed download is logged and does not stop the loop.
 */
package com.brilalix.com.utils.download;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brilalix.com.bean.updatefile.FileList;
import com.brilalix.com.bean.updatefile.UpdateFile;
import com.brilalix.com.constants.WebCacheConfig;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.Md5Utils;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.TarGzExtractor;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the web cache that the cache list names: each single file (kept under the MD5 of its
 * path, as WebUtils.interceptRequest looks it up) and the archive (unpacked under ZIP_DIR/version).
 * The handler gets 272 with the number of downloads, then 273 with 1 for each one that ends,
 * whether it succeeded or not.
 */
public class UpdateDownloadTask extends AsyncTask<UpdateFile, Void, Void> {

    private static final String TAG = "UpdateDownloadTask";

    private final Activity activity;
    private final Handler handler;

    public UpdateDownloadTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(UpdateFile... updateFiles) {
        // Only the first argument is read, so execute must be given at least one UpdateFile.
        UpdateFile updateFile = updateFiles[0];
        if (updateFile.getMimeType() != null) {
            // A value such as "text/html,text/css" is stored as a two-element array.
            SharedPreferencesUtil.putObject("mime_type.key", updateFile.getMimeType().split(","));
        }
        FileList fileList = updateFile.getFilelist();
        List<String> singleFiles = fileList == null || fileList.getSingleFile() == null
                ? new ArrayList<String>() : fileList.getSingleFile();
        boolean hasZip = updateFile.getZipName() != null && !updateFile.getZipName().isEmpty();
        // The total goes out before any download; with three single files and an archive it is 4,
        // followed by four 273 messages.
        send(272, singleFiles.size() + (hasZip ? 1 : 0));

        new File(WebCacheConfig.SINGLE_FILE_DIR).mkdirs();
        for (String path : singleFiles) {
            // The URL is BASE_URL plus the path, but the stored name is the MD5 hex of the path
            // alone.
            download(WebCacheConfig.BASE_URL + path, new File(WebCacheConfig.SINGLE_FILE_DIR, Md5Utils.md5Hex(path)));
            send(273, 1);
        }
        if (hasZip) {
            // Clearing ZIP_DIR first removes earlier unpacked versions and any leftover archive.
            FileUtil.deleteDirectory(WebCacheConfig.ZIP_DIR);
            new File(WebCacheConfig.ZIP_DIR).mkdirs();
            File archive = new File(WebCacheConfig.ZIP_DIR, WebCacheConfig.TEMP_ARCHIVE_NAME);
            if (download(WebCacheConfig.BASE_URL + WebCacheConfig.WEB_CONTENT_PATH + "/" + updateFile.getZipName(), archive)) {
                try {
                    // Extraction runs only after a successful download, and the archive is deleted
                    // only when extraction did not throw.
                    TarGzExtractor.extract(archive.getPath(), WebCacheConfig.ZIP_DIR + updateFile.getVersion());
                    archive.delete();
                } catch (Exception e) {
                    Logger.error(TAG, "extract failed: " + e);
                }
            }
            send(273, 1);
        }
        return null;
    }

    private boolean download(String url, File target) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as failure, and nothing is written to target.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, url + " -> " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is held in memory before writeBytesAtomic writes it to target.
                FileUtil.writeBytesAtomic(readAll(in), target);
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, url + " -> " + e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void send(int what, int count) {
        // obtainMessage(what, obj) boxes count into msg.obj as an Integer, so receivers read obj,
        // not arg1.
        Message message = handler.obtainMessage(what, count);
        handler.sendMessage(message);
    }
}
