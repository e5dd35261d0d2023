/*
 * Serves as a read-only content provider base: query answers with one row that fills only the
 * display name and size, taken from two overridable hooks, and wraps it so a _data column also
 * appears. insert, update and delete always throw. copyStream is a static helper that copies an
 * input stream into a file.
 */
package com.brilalix.com.utils.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

abstract class BaseFileProvider extends ContentProvider {
    private static final String[] DEFAULT_PROJECTION = {"_display_name", "_size"};

    static void copyStream(InputStream inputStream, File hugeInputFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(hugeInputFile);
        try {
            byte[] bbuf = new byte[1024];
            int read;
            // read returns -1 at end of stream and, with a non-empty buffer, blocks rather than
            // returning 0, so the loop ends only at end of stream or on an exception.
            while ((read = inputStream.read(bbuf)) >= 0) {
                fos.write(bbuf, 0, read);
            }
        } finally {
            // Nested finally blocks close the output file even when closing the input throws.
            try {
                inputStream.close();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Override this to have the filename show up for the file being
     * retrieved.
     */
    protected String getDisplayName(Uri uri) {
        return uri.getLastPathSegment();
    }

    protected long getFileSize(Uri uri) {
        return -1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public String getType(Uri uri) {
        // Guesses from the file-name extension in the URI text, giving null when the extension is
        // unknown.
        return (URLConnection.guessContentTypeFromName(uri.toString()));
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();

        for (String col : projection) {
            // Columns other than display name and size get null in the single row.
            Object value = null;

            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                value = getDisplayName(uri);
            } else if (OpenableColumns.SIZE.equals(col)) {
                value = getFileSize(uri);
            }

            row.add(value);
        }

        // The wrapper adds a _data column that reads as null.
        return new DataColumnCursor(cursor);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }
}
