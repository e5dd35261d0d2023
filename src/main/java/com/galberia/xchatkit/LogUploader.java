/*
 * Thread that uploads the file at logPath as the raw body of an HTTPS POST, trying up to three
 * times until the server answers 200. uploadFile opens the connection, streams the file in
 * 4096-byte chunks and reports success, and run drives the retries. The file is deleted after a
 * successful upload only when deleteAfterUpload is set.
 */
package com.galberia.xchatkit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LogUploader extends Thread {

    public static String TAG = "WebRTC";

    /**
     * Both fields are read on the worker thread, so they must be set before start.
     */
    public boolean deleteAfterUpload = false;
    public String logPath = "";

    public boolean uploadFile(File file) {
        HttpsURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fileInputStream = null;
        DataInputStream dis = null;
        byte[] buffer = new byte[4096];

        try {
            URL url = new URL("https://logs.example/logs?os=android");
            conn = (HttpsURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Connecting is limited to 3 seconds and each read to 20 seconds; a timeout lands in
            // the catch and counts as a failed attempt.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            fileInputStream = new FileInputStream(file);
            dis = new DataInputStream(fileInputStream);
            dos = new DataOutputStream(conn.getOutputStream());
            while (true) {
                int len = dis.read(buffer);
                if (len == -1) {
                    break;
                } else {
                    dos.write(buffer, 0, len);
                }
            }
            // getResponseCode completes the request and waits for the reply; any status other than
            // 200 counts as failure and the file is kept.
            int code = conn.getResponseCode();
            DebugLog.log(TAG, "response = " + code);
            if (code != 200) {
                return false;
            }
            if (deleteAfterUpload) {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    DebugLog.log(TAG, e.toString());
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    DebugLog.log(TAG, e.toString());
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    DebugLog.log(TAG, e.toString());
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    DebugLog.log(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public void run() {
        File file = new File(logPath);
        try {
            // A missing file ends the thread without any attempt.
            if (!file.exists())
                return;
            // At most three attempts are made, with no pause between them, and the file size is
            // logged before each one.
            for (int i = 0; i < 3; i++) {
                DebugLog.log(TAG, logPath + " " + file.length());
                if (uploadFile(file))
                    break;
            }
        }catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }
    }
}
