/*
 * Serves files from the app's share directory by content URI. The URI path is resolved under that
 * directory, and openFile canonicalizes it and refuses anything outside; query reports the file's
 * name and size through the base class hooks. buildContentUri makes the matching URI text for a
 * file name, and toParcelMode turns the standard mode strings into ParcelFileDescriptor flags.
 */
package com.brilalix.com.utils.provider;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareFileProvider extends BaseFileProvider {

    public static String buildContentUri(String fileName) {
        // The file name is appended as given, with no encoding.
        return "content://com.brilalix.com.shareProvider/" + fileName;
    }

    /**
     * Maps mode strings to flags, e.g. "wa" gives write-only, create and append; any other string,
     * including null, throws IllegalArgumentException.
     */
    private static int toParcelMode(String mode) {
        int modeBits = 0;

        if ("r".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            modeBits =
                    (ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        } else if ("wa".equals(mode)) {
            modeBits =
                    (ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_APPEND);
        } else if ("rw".equals(mode)) {
            modeBits =
                    (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } else if ("rwt".equals(mode)) {
            modeBits =
                    (ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
        } else {
            throw new IllegalArgumentException("Bad mode '" + mode + "'");
        }

        return modeBits;
    }

    @Override
    protected String getDisplayName(Uri uri) {
        // Resolves the path without the canonical check used in openFile and returns only its last
        // name component.
        File file = new File(FileUtil.getShareDirPath(getContext()), uri.getPath());
        Logger.info("FileProvider", "name=" + file.getName());
        return file.getName();
    }

    @Override
    protected long getFileSize(Uri uri) {
        File file = new File(FileUtil.getShareDirPath(getContext()), uri.getPath());
        Logger.debug("FileProvider", "length=" + file.length());
        // File.length returns 0 for a missing file, so a missing file reports size 0 rather than
        // the base class -1.
        return file.length();
    }

    @Nullable
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public String getType(Uri uri) {
        // Uses the base class guess from the URI's extension.
        return super.getType(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        String rootPath = FileUtil.getShareDirPath(getContext());
        File file = new File(rootPath, uri.getPath());

        // compare resolved paths so that ".." segments cannot leave the share directory
        String canonicalRoot;
        String canonicalPath;
        try {
            // Canonicalizing the root as well puts both sides in the same form; an I/O error while
            // resolving is reported as FileNotFoundException.
            canonicalRoot = new File(rootPath).getCanonicalPath();
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(uri.getPath());
        }

        // Appending the separator stops a sibling such as share2/x from passing as inside share,
        // while the exact root path still passes.
        if (canonicalPath.equals(canonicalRoot)
                || canonicalPath.startsWith(canonicalRoot + File.separator)) {
            // Only existing files are opened, so the create flags from toParcelMode never make a
            // new file here.
            if(file.exists()){
                return (ParcelFileDescriptor.open(file, toParcelMode(mode)));
            }
            else{
                throw new FileNotFoundException(uri.getPath());
            }
        }
        else {
            throw new SecurityException("Resolved path jumped beyond root");
        }
    }
}
