/*
 * Writes an HTTP response body to dirPath/fileName and returns that File; parseNetworkResponse
 * delegates to saveToFile, which creates the folder when it is missing.
 */
package com.brilalix.com.network.callback;

import android.content.Context;

import com.nortato.http.callback.BOCExternalCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

/**
 * @ClassName FileDownloadCallback
 * @Package com.brilalix.com.network.callback
 */
public class FileDownloadCallback extends BOCExternalCallback {

    private String dirPath;
    private String fileName;

    /**
     * Leaves dirPath and fileName null, so saveToFile needs the three-argument constructor; new
     * File with a null path throws NullPointerException.
     */
    public FileDownloadCallback(Context context) {
        super(context);
    }

    public FileDownloadCallback(Context context, String dirPath, String fileName) {
        super(context);
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return saveToFile(response);
    }

    public File saveToFile(Response response) throws IOException {
        FileOutputStream fileOutputStream = null;
        File file = null;
        // The whole body is buffered in memory before anything is written, so the heap must hold
        // the full download.
        byte[] inputStream = response.body().bytes();
        try {
            // 判断文件夹是否存在
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, fileName);
            // An existing file with the same name is truncated and overwritten; the finally block
            // closes the stream even when the write throws.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(inputStream);
            fileOutputStream.flush();
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return file;
    }


}
