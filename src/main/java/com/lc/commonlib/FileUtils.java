/*
 * Creates app-specific directories, parses suffixes and names out of paths or content strings,
 * checks file sizes, and copies an input stream to a file. write2SDFromInput combines createSDDir
 * and writeFile to save a download under egoo/file, and returns null when the copy left no file
 * behind. writeFile closes the stream it is given in every case, so callers must not reuse that
 * stream afterwards.
 */
package com.lc.commonlib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*************************************************
 * Description: 文件类
 **************************************************/
public class FileUtils {
    private static final long SIZE_10M = 10L * 1024 * 1024;

    // 应用外部存储下的目录, 不存在则创建
    public static File createSDDir(Context context, String dir) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files directory is used instead.
        if (root == null) {
            root = context.getFilesDir();
        }
        File file = new File(root, dir);
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the File is returned even if the directory
            // could not be created.
            file.mkdirs();
        }
        return file;
    }

    /**
     * The suffix with its dot (".mp4") of a file name or of a content "name&key=value..."; "" when
     * there is none.
     */
    public static String filesuffix(String content) {
        if (AppUtil.isEmpty(content)) return "";
        String name = content;
        // Everything from the first '&' on is dropped, then everything from the first '?', so
        // "clip.mp4&size=3" and "clip.mp4?x=1" both give ".mp4".
        int amp = name.indexOf('&');
        if (amp >= 0) name = name.substring(0, amp);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        // The dot must come after the last slash, so "dir.v2/readme" yields "" rather than
        // ".v2/readme", and a name ending in a dot yields ".".
        return dot > slash ? name.substring(dot) : "";
    }

    // 扩展名, 不含点
    public static String getFileExtension(String path) {
        String suffix = filesuffix(getFileName(path));
        // Strips the leading dot: for "/a/b.tar.gz", filesuffix sees "b.tar.gz" and returns ".gz",
        // so this gives "gz".
        return suffix.isEmpty() ? "" : suffix.substring(1);
    }

    public static String getFileName(String path) {
        if (AppUtil.isEmpty(path)) return "";
        return new File(path).getName();
    }

    public static boolean isEmptyFile(String path) {
        File file = new File(path);
        // A missing path counts as empty as well.
        return !file.exists() || file.length() == 0;
    }

    public static boolean isLargerThan10M(String path) {
        // Only files strictly larger than 10 MiB (10485760 bytes) pass; a missing file reports
        // length 0 and gives false.
        return new File(path).length() > SIZE_10M;
    }

    // 下载的文件写入 egoo/file 目录
    public static File write2SDFromInput(String fileName, InputStream input) {
        File file = new File(createSDDir(App.getAppCtx(), "egoo/file/"), fileName);
        writeFile(file.getAbsolutePath(), input);
        // writeFile deletes the file after an IOException, so in that case no file exists and this
        // returns null.
        return file.exists() ? file : null;
    }

    public static void writeFile(String path, InputStream input) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file at this path, so a repeated download
            // overwrites the earlier content.
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Logger.getInstance().error(FileUtils.class, "writeFile:" + path, e);
            // The partial file is removed so that an interrupted copy does not leave truncated
            // content behind.
            new File(path).delete();
        } finally {
            try {
                if (out != null) out.close();
                // The caller's input stream is closed here as well, so the stream's ownership
                // passes to writeFile.
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
