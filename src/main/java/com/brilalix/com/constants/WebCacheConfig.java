/*
 * Holds the web content paths, the cache list servlet URL and the on-device download directories.
 * init fills the directories from the app files dir and must run before consumeCachedFileName,
 * which reads ZIP_DIR.
 */
package com.brilalix.com.constants;

import android.content.Context;

import com.brilalix.com.utils.FileUtil;

import java.io.File;

/**
 * Web cache related directories and network paths.
 */
public class WebCacheConfig {
    public static final String WEB_CONTENT_PATH = "/MBK_WEB/WebContent";
    /**
     * Built once when the class is initialized, from the domain value at that time.
     */
    public static String CACHE_LIST_URL =
            "https://" + AppConstants.domainUrl + "/servlet/AbkCacheFileListServlet";
    public static String BASE_URL =
            "https://" + AppConstants.domainUrl;


    // Cache metadata
    public static final String CACHE_LIST_FILE_NAME = "webcache.json";
    public static final String TEMP_ARCHIVE_NAME = "temp.tar.gz";

    // Cache directories (initialized at runtime)
    public static String DOWNLOAD_DIR = "";
    public static String SINGLE_FILE_DIR = "";
    public static String ZIP_DIR = "";

    /**
     * If a temp archive is in ZIP_DIR, deletes it and the directory and returns "". Otherwise it
     * returns the name of the first listed entry, whose order File.listFiles does not guarantee,
     * or "" when the directory is empty or missing.
     */
    public static String consumeCachedFileName() {
        File tempFile = new File(ZIP_DIR, TEMP_ARCHIVE_NAME);
        if (tempFile.exists()) {
            tempFile.delete();
            FileUtil.deleteDirectory(ZIP_DIR);
        } else {
            File zipDir = new File(ZIP_DIR);
            if (zipDir.exists() && zipDir.listFiles() != null && zipDir.listFiles().length > 0) {
                return zipDir.listFiles()[0].getName();
            }
        }

        return "";
    }

    public static void init(Context context) {
        if (context == null) return;
        // Example: a files dir of /data/x/files gives DOWNLOAD_DIR /data/x/files/download and
        // ZIP_DIR /data/x/files/download/ZIP/.
        DOWNLOAD_DIR = context.getFilesDir().getAbsolutePath() + File.separator + "download";
        SINGLE_FILE_DIR = DOWNLOAD_DIR + File.separator + "SingleFile/";
        ZIP_DIR = DOWNLOAD_DIR + File.separator + "ZIP/";
    }
}
