/*
 * Static helpers that move bytes between app-private files, external storage, assets, content Uris
 * and zip archives, encode bitmaps and files to Base64, and start viewer intents. copyUriToFile
 * chains getDisplayName, getOrCreateFileCacheDir, createUniqueFile and copyUriToPath to copy a
 * Uri's content into a non-colliding file in the private FILE_CACHE folder. unzip builds each
 * output path with createZipEntryFile and uses isInsideDir to reject entries that resolve outside
 * the target root. The only shared state is the static DATE_FORMAT, which names saved bitmaps, and
 * the mutable tmpSuffix, which writeBytesAtomic uses. Many methods log or swallow errors and
 * return null, false or an empty value instead of throwing.
 */
package com.brilalix.com.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.brilalix.com.constants.AppConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /**
     * Minute resolution: the pattern gives 12 digits, so bitmaps saved within the same minute
     * share a base name, and the save methods then add " (n)" suffixes.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Appended to the destination's absolute path to name the temporary file in writeBytesAtomic;
     * it is public and non-final, so reassigning it changes the temp name for every later call.
     */
    public static String tmpSuffix = ".tmp";

    /**
     * unzip File
     */
    public static int unzip(File file, String extractedPathRoot) throws IOException {
        // extractedPathRoot is joined to entry names by plain string concatenation, so it needs a
        // trailing separator. Returns 0 once every entry is extracted; any failure throws
        // IOException after the archive is closed.
        ZipFile zipfile = new ZipFile(file);

        for (Enumeration entries = zipfile.entries(); entries.hasMoreElements(); ) {
            ZipEntry ze = (ZipEntry) entries.nextElement();
            byte[] buffer = new byte[1024];

            // The full path's bytes are read back as ISO-8859-1 and decoded as GB2312, so entry
            // names stored in that legacy encoding come out readable; fi is built from this
            // re-decoded path.
            String entryPath = extractedPathRoot + ze.getName();
            String str = new String(entryPath.getBytes("8859_1"), "GB2312");

            File fi = new File(str);
            File root = new File(extractedPathRoot);
            // Both the re-decoded path fi and the createZipEntryFile path are checked, because
            // directories and empty files are made at fi while content goes to outFile. An entry
            // such as "../x" canonicalizes outside root and aborts the whole extraction, and
            // entries already written stay on disk.
            File outFile = createZipEntryFile(extractedPathRoot, ze.getName());
            if (!isInsideDir(root, fi) || !isInsideDir(root, outFile)) {
                zipfile.close();
                throw new IOException("Zip entry is outside of the target dir: " + ze.getName());
            }

            // Parents are made before the directory check, so a directory entry's own folder and a
            // file's folder both exist before anything is created.
            fi.getParentFile().mkdirs();
            if (ze.isDirectory()) {
                Logger.debug("upZipFile", "ze.getName() = " + ze.getName());
                Logger.debug("upZipFile", "str = " + str);
                fi.mkdirs();
                continue;
            } else {
                // Creates an empty placeholder at the re-decoded path; the bytes themselves are
                // streamed into outFile below.
                fi.createNewFile();
            }

            Logger.debug("upZipFile", "ze.getName() = " + ze.getName());

            BufferedOutputStream bos = null;
            BufferedInputStream is = null;
            try {
                bos = new BufferedOutputStream(
                        new FileOutputStream(outFile));
                is = new BufferedInputStream(zipfile.getInputStream(ze));
                int readLen = 0;
                // Copies in 1024-byte chunks until the entry stream reports end of data (-1).
                while ((readLen = is.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, readLen);
                }
                is.close();
                bos.close();
            } catch (IOException e) {
                // Closes the entry streams and the archive before rethrowing, so a failed entry
                // leaves no open handles behind.
                closeAll(is, bos, zipfile);
                throw e;
            }
        }
        zipfile.close();

        return 0;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before comparing, so "root/a/../../x" is
     * judged by where it really points.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops sibling folders from matching: with dir "/data/out",
        // "/data/output/x" fails the prefix "/data/out/" while "/data/out/x" passes. The equals
        // case accepts the root itself.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }


    /**
     * Create a file Uri for saving an image
     */
    public static Uri getOutputFileUri(int type) {
        return Uri.fromFile(createOutputMediaFile(type));
    }

    public static android.net.Uri getImageContentUri(Context context, File imageFile) {
        // Finds the MediaStore image row whose DATA column equals this absolute path and returns
        // its content Uri built from the row's _ID. If there is no row but the file exists, a new
        // row is inserted and the insert result is returned; otherwise the result is null. The
        // cursor is closed on both branches.
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Images.Media._ID},
                android.provider.MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
            cursor.close();
            android.net.Uri baseUri = android.net.Uri.parse("content://media/external/images/media");
            return android.net.Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Create a new file in the target directory. If the name is taken, "(n)" is appended before the extension.
     */

    @Nullable
    public static File createUniqueFile(String name, File targetDir) {
        // Returns null when name is null, when creation fails or on IOException; an unused name is
        // created directly.
        if (name == null)
            return null;

        File file = new File(targetDir, name);
        if (!file.exists()) {
            try {
                return file.createNewFile() ? file : null;
            } catch (IOException e) {
                return null;
            }
        }

        String file_name = name;
        String file_extension = "";
        // Splits only at the last dot and only when it is not the first character, so "a.tar.gz"
        // becomes "a.tar(1).gz" and ".nomedia" keeps no extension and becomes ".nomedia(1)".
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            file_name = name.substring(0, dotIndex);
            file_extension = name.substring(dotIndex);
        }

        int i = 0;
        // Probes "a(1).txt", "a(2).txt" and so on until a free name is found; if another writer
        // takes that name first, createNewFile returns false and the method returns null.
        while (file.exists()) {
            i++;
            String new_name = file_name + "(" + i + ")" + file_extension;
            file = new File(targetDir, new_name);
        }
        try {
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Create a file(filename) in the directory (dirname)
     */
    public static File createFileInStorage(String dirname, String filename){
        // dirname is appended directly to the external storage root by getOrCreateStorageDir, so
        // it must start with a separator. An existing file is returned untouched rather than
        // truncated; null means storage is unavailable or creation failed.
        File dir = getOrCreateStorageDir(dirname);
        if (dir != null) {
            String path = dir.getAbsolutePath() + "/" + filename;
            File file = new File(path);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        file = null;
                    }
                } catch (IOException e) {
                    return null;
                }
            }
            return file;
        } else {
            return null;
        }
    }

    public static String readWebCache(Context context) throws FileNotFoundException {
        String json;
        // FileNotFoundException is caught before the general IOException clause, which would
        // otherwise absorb it, so callers can tell a missing cache from a broken read; other read
        // errors are logged and yield "".
        try {
            json = readInternalFile(context, "webcache.json");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
            json = "";
        }
        return TextUtils.isEmpty(json) ? "" : json;
    }

    /**
     * Create a file in Cache Directory, copy Uri to file path, then return file Path
     * If an error occurs, null is returned.
     */
    public static String copyUriToFile(Context context, Uri srcUri) {
        // A null display name makes createUniqueFile return null, so the result is null.
        // copyUriToPath deletes a partial file when copying fails, which is why the exists check
        // afterwards detects a failed copy.
        String displayName = getDisplayName(context, srcUri);
        File cacheDir = getOrCreateFileCacheDir(context);
        File file = createUniqueFile(displayName, cacheDir);
        String toPath = null;
        if (file != null) {
            toPath = file.getAbsolutePath();
            copyUriToPath(context, srcUri, toPath);
            if (!file.exists()) {
                toPath = null;
            }
        }
        return toPath;
    }

    /**
     * Query the given contractUri with selection and selectionArgs for '_data', then return the '_data' path
     */
    private static String queryDataPath(Context context, Uri contractUri, String selection, String[] selectionArgs) {
        // Reads the "_data" column (the MediaStore DATA constant) from the first matching row, for
        // any provider; null when nothing matches. getColumnIndexOrThrow throws if the provider
        // lacks that column, and the finally block still closes the cursor.
        String path = null;
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contractUri, columns, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(index);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Read file as string
     */
    public static String readInternalFile(Context context, String fileName) throws IOException {
        // Loads the whole file from the app's private files directory into memory and decodes it
        // with the platform default charset; openFileInput throws FileNotFoundException when the
        // name does not exist.
        FileInputStream fin = context.openFileInput(fileName);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        while ((ch = fin.read(buffer)) != -1) {
            baos.write(buffer, 0, ch);
        }
        byte[] content = baos.toByteArray();
        baos.close();
        fin.close();
        return new String(content);
    }

    public static String saveBitmapToPictures(Bitmap bitmap){
        if(bitmap == null) return null;

        OutputStream output;
        // Saves to the shared public Pictures folder. Collisions get a space before the counter,
        // "stamp (1).jpg", unlike createUniqueFile's "name(1)".
        String fileName = DATE_FORMAT.format(new Date()) +".jpg";
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File file = new File(pictures, fileName);
        try {
            // In the collision branch the free name is not pre-created; FileOutputStream creates
            // it when opened below.
            if (file.exists()) {
                int i = 1;
                do {
                    String filepath = fileName.substring(0, fileName.lastIndexOf(".")) + " (" + i + ").jpg";
                    file = new File(pictures, filepath);
                    i++;
                } while (file.exists());
            } else {
                file.createNewFile();
            }
            output = new FileOutputStream(file);
            // JPEG at quality 80; any exception in this block is logged and the result becomes
            // null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.close();
            String fileDestination = file.getPath();
            Logger.debug("Save Image From Bitmap", "Saved; File destination (filePath) = " + fileDestination);
            return fileDestination;
        } catch (Exception e) {
            Logger.error("Save Image From Bitmap", "saveImageFromBitmap: got exception->" + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Encoding source bitmap into Base64, and processing exceptions
     */
    public static String encodeBitmapToBase64(String imgtype, Bitmap source) {
        // A case-insensitive "png" selects PNG; any other value, including null, selects JPEG at
        // quality 100. A null source returns null.
        ByteArrayOutputStream bos = null;
        String ret = null;
        try {
            if (null != source) {
                bos = new ByteArrayOutputStream();
                source.compress("png".equalsIgnoreCase(imgtype) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                // Reading after close is fine because closing a ByteArrayOutputStream has no
                // effect on its buffer; Base64.DEFAULT inserts line breaks into long output.
                byte[] bytes = bos.toByteArray();
                ret = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            ret = null;
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Save source bitmap to the directory
     */
    public static String saveBitmapToDir(String directory, Bitmap bitmap, boolean replace) {
        String fileDestination;
        if(bitmap == null) return null;

        // The name is a minute-resolution stamp, so replace decides what happens when a save in
        // the same minute already exists.
        String fileName = DATE_FORMAT.format(new Date())+".jpg";
        try {
            File dir = new File(directory);
            if(!dir.exists())
                dir.mkdirs();
            File file = new File(dir, fileName);
            if (file.exists()) {
                // With replace the old file is deleted and the same name reused; without it the
                // loop picks the first free "stamp (i).jpg".
                if (replace) {
                    file.delete();
                } else {
                    int i = 1;
                    do {
                        String filepath = fileName.substring(0, fileName.lastIndexOf(".")) + " (" + i + ").jpg";
                        file = new File(dir, filepath);
                        i++;
                    } while (file.exists());
                }
            } else {
                file.createNewFile();
            }

            // The bitmap is compressed to memory at JPEG quality 80 first and then copied to the
            // file in 1024-byte chunks; an IOException is logged and gives null.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);

            InputStream is = new ByteArrayInputStream(os.toByteArray());

            FileOutputStream fos = new FileOutputStream(file);

            int ch;
            byte[] buff = new byte[1024];
            while ((ch = is.read(buff)) != -1){
                fos.write(buff, 0, ch);
            }
            is.close();
            fos.close();
            fileDestination = file.getPath();
            return fileDestination;
        } catch (IOException e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Copy file(URI) to path(FilePath)
     */
    private static void copyUriToPath(Context context, Uri srcUri, String destFilePath) {
        InputStream fis = null;
        BufferedOutputStream bos = null;
        try {
            // The destination is opened with append false, so an existing file is truncated and
            // overwritten.
            fis = context.getContentResolver().openInputStream(srcUri);
            bos = new BufferedOutputStream(new FileOutputStream(destFilePath, false));
            byte[] buffer = new byte[1024];
            int read = fis.read(buffer);
            while (read != -1) {
                bos.write(buffer, 0, read);
                read = fis.read(buffer);
            }
        } catch (IOException e) {
            // A failed copy deletes the partial destination; copyUriToFile relies on this to
            // detect failure by checking existence.
            new File(destFilePath).delete();
        } finally {
            try {
                if (fis != null) fis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 获取指定文件的字节输入流信息
     */
    public static byte[] readFileBytes(File file) {
        byte[] fileBytes = null;
        // The byte array is sized by an int, so files longer than Integer.MAX_VALUE and a null
        // file both return null.
        if (file == null || file.length() > Integer.MAX_VALUE) return fileBytes;
        InputStream fin = null;
        try {
            fin = new FileInputStream(file);
            fileBytes = new byte[(int) file.length()];
            int byteread = 0, byteoffset = 0;
            // read may return fewer bytes than requested, so the loop keeps filling from
            // byteoffset; if the stream ends early the remaining tail stays zero. Any exception,
            // such as a missing file, turns the result into null.
            while (byteoffset < fileBytes.length) {
                byteread = fin.read(fileBytes, byteoffset, fileBytes.length - byteoffset);
                if (byteread < 0) {
                    break;
                }
                byteoffset += byteread;
            }
        } catch (Exception e) {
            fileBytes = null;
        } finally {
            try {
                if (null != fin) {
                    fin.close();
                }
            } catch (IOException e) {
            }
        }
        return fileBytes;
    }

    public static void writeInternalFile(Context context, String fileName, InputStream is) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. The caller's stream is closed here
        // after copying, so the caller must not reuse it.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        int ch;
        byte[] buff = new byte[1024];
        while ((ch = is.read(buff)) != -1) {
            fos.write(buff, 0, ch);
        }
        is.close();
        fos.close();
    }

    public static void writeInternalText(Context context, String fileName, String text) throws IOException {
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        // Encodes with the platform default charset and overwrites any existing file.
        fos.write(text.getBytes());
        fos.close();
    }

    public static void clearDirectory(File directory) {
        // Nothing is deleted unless external storage is mounted, even when the directory is
        // internal.
        if (!isExternalStorageMounted())
            return;
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        // Only direct children are deleted; a non-empty subdirectory survives because File.delete
        // does not remove non-empty folders.
        File[] contentFiles = directory.listFiles();
        for (File content : contentFiles) {
            content.delete();
        }
    }

    public static <T> void closeQuietly(T input) {
        if (input != null) {
            try {
                // Types are tested in this order; an HttpURLConnection is disconnected rather than
                // closed, and any other type is only logged, not released.
                if (input instanceof InputStream) {
                    ((InputStream) input).close();
                } else if (input instanceof OutputStream) {
                    ((OutputStream) input).close();
                } else if (input instanceof BufferedReader) {
                    ((BufferedReader) input).close();
                } else if (input instanceof HttpURLConnection) {
                    ((HttpURLConnection) input).disconnect();
                } else {
                    Logger.warn(FileUtil.class.getSimpleName(), "safeClose: input does not match any one of the type");
                }
            } catch (IOException e) {
                Logger.error(FileUtil.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * 打开word文档
     */
    public static void openWordFile(String filePath, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setDataAndType(uri, "application/msword");
        context.startActivity(intent);
    }

    public static void openTextFile(String filePath, boolean isContentUri, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // isContentUri chooses whether filePath is parsed as a Uri string or wrapped as a local
        // file.
        Uri uri = isContentUri ? Uri.parse(filePath) : Uri.fromFile(new File(filePath));
        intent.setDataAndType(uri, "text/plain");
        context.startActivity(intent);
    }

    public static void closeAll(Closeable... condenser) {
        // A null array and null elements are skipped; each close failure is logged and the loop
        // moves on, so one failure does not leave the rest open.
        if (null != condenser && condenser.length > 0) {
            for (Closeable fin : condenser) {
                if (null != fin) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        Logger.error("FileUtil", Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    /**
     * Read an asset file as a string (line breaks are dropped)
     */
    public static String readAssetText(Context context, String fileName) {
        StringWriter writer = null;
        BufferedReader reader = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            writer = new StringWriter();
            String line;
            // readLine strips line terminators and nothing is written back, so an asset "a\nb"
            // reads as "ab". Decoding uses the default charset; an IOException yields null.
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.flush();
            }
            return writer.toString();
        } catch (IOException e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
            return null;
        } finally {
            // Closing the reader also closes the asset stream it wraps.
            closeAll(writer, reader);
        }
    }

    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; states such as read-only mounts give false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * ExternalStorageProvider
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        // Matches the authority of the platform's external storage documents provider.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean deletePath(String delPath) {
        // Returns true only when a regular file was found, whatever delete reports; otherwise the
        // path goes to deleteDirectory and the result is false even if the directory was removed.
        // deleteDirectory uses this return value as its per-file success flag.
        File path = new File(delPath);
        if (path.isFile() && path.exists()) {
            path.delete();
            return true;
        }
        deleteDirectory(delPath);
        return false;
    }

    /**
     * 安全有效的方式写入文件
     */
    public static boolean writeBytesAtomic(byte[] bytes, final File dst) {
        // Bytes go to dst plus tmpSuffix first and are then renamed onto dst, so a reader never
        // sees a half-written dst. Success requires the temp length to equal bytes.length and the
        // rename to succeed.
        File tempFile = new File(dst.getAbsolutePath() + tmpSuffix);
        OutputStream out = null;
        InputStream in = null;
        try {
            // Parents are created through the synchronized makeDirs, and only when neither dst nor
            // its parent exists.
            if (!dst.exists() && !dst.getParentFile().exists()) {
                makeDirs(dst.getParentFile());
            }
            // A leftover temp file from an earlier run is deleted and recreated empty before
            // writing.
            if (tempFile.exists()) {
                tempFile.delete();
                tempFile.createNewFile();
            }
            in = new ByteArrayInputStream(bytes);
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            out.close();
            if (tempFile.length() == bytes.length && tempFile.renameTo(dst)) {
                return true;
            }
            // A length mismatch or failed rename deletes the temp file and falls through to return
            // false; an IOException does the same through the catch.
            tempFile.delete();
        } catch (IOException iOE) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Compress Bitmap to PNG
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean isRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Recycling comes after compression; once recycled the caller must not draw or reuse the
        // bitmap.
        if (isRecycle) {
            bitmap.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * 计算文件夹容量
     */
    public static long getDirectorySize(File file) {
        // Sums regular file lengths, recursing into subfolders: a folder holding a 10-byte file
        // and a subfolder with a 5-byte file gives 15. A non-directory argument returns 0, not its
        // own length.
        long size = 0;
        if (file.isDirectory()) {
            for (File item : file.listFiles()) {
                size += item.isDirectory() ? getDirectorySize(item) : item.length();
            }
        }
        return size;
    }

    public static File getExternalStorageDir() {
        // Returns null when storage is not mounted, so callers such as getOrCreateStorageDir can
        // stop early.
        return isExternalStorageMounted() ?
                Environment.getExternalStorageDirectory() : null;
    }

    /**
     * Create a File for saving an image
     */
    private static File createOutputMediaFile(int type) {
        // Uses a fixed folder under the external storage root; null if it cannot be created or
        // type is not 1. Only the path is built; the file is not created.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastLoan/");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        // Second-resolution stamp, so two calls within the same second give the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        // type 1 is an image
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }
        return mediaFile;
    }

    public static File createZipEntryFile(String zipBasePath, String zipEntryfilePath) {
        // Each "/"-separated segment is re-decoded from ISO-8859-1 bytes into GB2312 and nested
        // under the base. For "a/b/c.txt" the folder base/a/b is created and base/a/b/c.txt is
        // returned.
        String[] strarry = zipEntryfilePath.split("/");
        File ret = new File(zipBasePath);
        String substr = "";
        // split drops trailing empty strings, so a name without a slash and a one-level directory
        // entry like "dir/" both give one segment and return the base itself.
        if (strarry.length > 1) {
            for (int i = 0; i < strarry.length - 1; i++) {
                substr = strarry[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException ex) {
                    Logger.error("FileUtil", Log.getStackTraceString(ex));
                }
                ret = new File(ret, substr);
            }
            Logger.debug("upZipFile", "1ret = " + ret);
            if (!ret.exists()) {
                ret.mkdirs();
            }

            substr = strarry[strarry.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
                Logger.debug("upZipFile", "substr = " + substr);
            } catch (UnsupportedEncodingException ex) {
                Logger.error("FileUtil", Log.getStackTraceString(ex));
            }
            ret = new File(ret, substr);
            Logger.debug("upZipFile", "2ret = " + ret);
            return ret;
        } else {
            return ret;
        }
    }

    public static String getShareDirPath(Context context) {
        // Builds the path of a "share" folder inside the app's files directory; the folder is not
        // created here.
        return (context.getFilesDir().getPath() + File.separator + "share");
    }

    /**
     * Resolve a file system path from a document, content or file Uri
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Returns "" for null input or an unrecognised document; content queries may return null
        // when no row matches.
        String path = "";
        if (context != null && uri != null) {
            Uri contentUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if (isExternalStorageDocument(uri)) {
                    // A document id like "primary:DCIM/x.jpg" maps to the external storage root
                    // plus "/DCIM/x.jpg"; the volume part before the colon is not used.
                    String[] split = docId.split(":");
                    if (split.length >= 2) {
                        String type = split[0];
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return path;
                }
                if (!isDownloadsDocument(uri)) {
                    if (isMediaDocument(uri)) {
                        // A media document id like "image:42" selects the images table and queries
                        // _id=42 for its _data path; other types return "".
                        String[] split = docId.split(":");
                        if (split.length >= 2) {
                            String type = split[0];
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            if (contentUri != null) {
                                return queryDataPath(context, contentUri, "_id=?", new String[]{split[1]});
                            }
                        }
                    }
                    return path;
                }
                // Download ids must be numeric; the id is appended to the public downloads Uri and
                // then resolved by the _data query below, while a non-numeric id returns "".
                try {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                } catch (NumberFormatException e) {
                    return path;
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            path = queryDataPath(context, uri, null, null);
        }
        return path;
    }

    public static String getExternalFilesPath(Context context, @Nullable String type) {
        // A null type gives the root of the app's external files directory.
        return context.getExternalFilesDir(type).getAbsolutePath();
    }

    private static boolean isDownloadsDocument(Uri uri) {
        // Matches the authority of the platform's downloads documents provider.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean deleteDirectory(String delDir) {
        try {
            // A trailing separator is added before the checks; a missing path or a non-directory
            // returns false.
            if (!delDir.endsWith(File.separator)) {
                delDir = (delDir + File.separator);
            }
            File dirFile = new File(delDir);
            if (!dirFile.exists()) {
                return false;
            }
            if (!dirFile.isDirectory()) {
                return false;
            }
            boolean flag = true;
            File[] files = dirFile.listFiles();
            // Deletes depth-first and stops at the first failed child, because the folder itself
            // can only be deleted once it is empty. Files go through deletePath, which reports
            // true for any file it finds.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = deletePath(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                } else {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
            if (!flag) {
                return false;
            }
            if (dirFile.delete()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * 读取指定文件内容，并封装到Bitmap
     */
    public static Bitmap loadBitmapFromStorage(Context mContext, String fileName, String fileType) {
        Bitmap bitmap = null;
        try {
            // The path is the app storage folder plus "name.type"; a missing file or an
            // undecodable one (decodeFile gives null) both return null.
            String filePath = getAppStoragePath() + File.separator + fileName + "." + fileType;
            File file = new File(filePath);
            if (file.exists()) {
                Logger.debug("TAG", "origin length:" + file.length());
                bitmap = BitmapFactory.decodeFile(filePath);
            }
            return bitmap;
        } catch (Exception e) {
            Logger.debug("TAG", Log.getStackTraceString(e) + "#1");
            return null;
        }
    }

    /**
     * 获取指定名称的文件夹(name),如果不存在则创建
     */
    public static File getOrCreateStorageDir(String name) {
        // name is appended directly to the storage root path, so it must start with a separator,
        // e.g. "/Docs". Returns null when storage is not mounted or the folder cannot be created.
        File storagePath = getExternalStorageDir();
        if (storagePath != null) {
            File storage = new File(storagePath.getAbsolutePath() + name);
            if (storage.exists() || storage.mkdirs()) {
                return storage;
            }
        }
        return null;
    }

    public static String getAppStoragePath() {
        // The folder is named by AppConstants.pictureFolderName under the external storage root
        // and is not created here.
        return Environment.getExternalStorageDirectory() + File.separator + AppConstants.pictureFolderName;
    }

    /**
     * Get the file's display name of uri
     */
    private static String getDisplayName(Context context, Uri uri) {
        String displayName = null;
        // Queries all columns and takes DISPLAY_NAME from the first row; a null cursor gives null.
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        return displayName;
    }

    /**
     * Get the file extension
     */
    public static String getFileExtension(File file) {
        // Takes the text after the last dot: "a.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
        // With no dot, lastIndexOf is -1, so the whole name is returned.
        return file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
    }

    /**
     * Delete every file in internal storage and reset the preference flag of each txt file
     */
    public static void clearTxtFiles(Context context) {
        // Deletes every entry in the files directory. For names containing "txt" anywhere, the
        // part before the first dot becomes a preference key set to false, so "notes.txt" resets
        // "notes".
        File directory = context.getFilesDir();
        if (directory != null && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                context.deleteFile(file.getName());
                // The File object still carries its name after deletion, so the name check works
                // after deleteFile.
                if (file.getName().contains("txt")) {
                    SharedPreferencesUtil.putPreference(file.getName().split("\\.")[0].trim(), false);
                }
            }
        }
    }


    /*
     * Update media Library
     * */
    public static void scanMediaFile(final Context context, String filename) {
        // On KitKat and later the media scanner is asked to index the file, with a null MIME type
        // so it infers one from the extension; the completion callback does nothing. Older
        // versions broadcast ACTION_MEDIA_MOUNTED for the file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{filename}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(new File(filename))));
        }
    }

    public static void openPngFile(String uri, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri photoPath = Uri.fromFile(new File(uri));
        intent.setDataAndType(photoPath, "image/png");
        context.startActivity(intent);
    }

    private static boolean isMediaDocument(Uri uri) {
        // Matches the authority of the platform's media documents provider.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Check if file with given name & extension exist in storage or not
     */
    public static boolean storageFileExists(String fileNameWithoutExt, String extension) {
        // Any exception while building the path gives false rather than propagating.
        try {
            String appLogoPath = getAppStoragePath();
            File file = new File(appLogoPath, fileNameWithoutExt + "." + extension);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void createNoMediaFile() {
        // An empty .nomedia marker tells the media scanner to skip the app storage folder;
        // createNewFile leaves an existing marker untouched.
        String path = getAppStoragePath() + File.separator + ".nomedia";
        File file = new File(path);

        try {
            File parentFile = file.getParentFile();
            // Parent folders are created first, because createNewFile does not create them.
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
        }
    }

    public static void openPdfFile(String uri, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri photoPath = Uri.fromFile(new File(uri));
        intent.setDataAndType(photoPath, "application/pdf");
        context.startActivity(intent);
    }

    /**
     * Delete the txt files in internal storage and reset their preference flags
     */
    public static void removeTxtCacheFiles(Context context) {
        File directory = context.getFilesDir();
        // Unlike clearTxtFiles, only entries whose name contains "txt" are deleted, and each
        // resets its preference key, the part before the first dot.
        if ((directory != null) && directory.exists() && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.getName().contains("txt")) {
                    context.deleteFile(file.getName());
                    SharedPreferencesUtil.putPreference(file.getName().split("\\.")[0].trim(), false);
                }
            }
        }
    }

    public static void clearFilesInDir(String path) {
        try {
            File file = new File(path);
            // listFiles gives null for a missing path or a non-directory, so nothing happens then;
            // only direct children are deleted.
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
        }
    }

    /**
     * create directory
     */
    public static synchronized boolean makeDirs(File dst) {
        // Synchronized on the FileUtil class so concurrent callers run mkdirs one at a time; the
        // result is false when the folder already exists.
        return dst.mkdirs();
    }


    /**
     * copy the contents of one file to another
     */
    public static boolean copyFile(String src, String dst) {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        FileOutputStream outputStream = null;
        FileInputStream inputStream = null;
        try {
            // The destination is created or truncated; the copy goes channel to channel through
            // one transferTo call. A missing source or any IOException gives false.
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            inputChannel = inputStream.getChannel();
            outputChannel = outputStream.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                // Streams and channels are closed in the finally block on both success and
                // failure; a close error is ignored.
                if (inputStream != null) inputStream.close();
                if (inputChannel != null) inputChannel.close();
                if (outputStream != null) outputStream.close();
                if (outputChannel != null) outputChannel.close();
            } catch (IOException ex) {
            }

        }
    }

    /**
     * Get file cache directory path
     */
    public static String getFileCachePath(Context context) {
        File cacheDir = context.getFilesDir();
        // The FILE_CACHE folder lives under the files directory, not getCacheDir, so the system
        // does not clear it under storage pressure.
        return (cacheDir.getPath() + File.separator + "FILE_CACHE");
    }

    /**
     * Read file as base64 encode string
     */
    public static String readFileAsBase64(String path) {
        FileInputStream fin = null;
        ByteArrayOutputStream bos = null;
        String base64 = null;
        try {
            fin = new FileInputStream(new File(path));
            // available() only sizes the initial buffer, which grows as needed. A missing file or
            // a read error gives null silently.
            bos = new ByteArrayOutputStream(fin.available());
            byte[] buffer = new byte[1024];
            int ch;
            while ((ch = fin.read(buffer)) != -1) {
                bos.write(buffer, 0, ch);
            }
            byte[] content = bos.toByteArray();
            base64 = Base64.encodeToString(content, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fin != null) fin.close();
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
            }
        }
        return base64;
    }

    /**
     * open Asset Properties File by props file name, then load it into Properties File.
     */
    public static Properties loadAssetProperties(Context context, String propsFileName) {
        // Always returns a Properties object; on failure it is empty, never null.
        // Properties.load(InputStream) reads ISO-8859-1 text.
        Properties properties = new Properties();
        InputStream ins = null;
        try {
            ins = context.getAssets().open(propsFileName);
            properties.load(ins);
        } catch (Exception e) {
            Logger.error("FileUtil", Log.getStackTraceString(e));
        } finally {
            closeAll(ins);
        }
        return properties;
    }

    public static boolean hasNoMediaFile() {
        try {
            // Checks for the marker that createNoMediaFile writes; any exception gives false.
            String path = getAppStoragePath() + File.separator + ".nomedia";
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static AssetFileDescriptor openAssetFd(Context context, String fileName) {
        AssetFileDescriptor fd = null;
        try {
            // openFd works only for assets stored uncompressed in the package; any IOException
            // gives null.
            fd = context.getAssets().openFd(fileName);
        } catch (IOException ex) {
        }
        return fd;
    }

    public static String getSharePath(Context context) {
        // Returns the same path as getShareDirPath.
        return getShareDirPath(context);
    }

    /**
     * file => Base64
     */
    public static String encodeFileToBase64(String fileName) {
        FileInputStream fin = null;
        try {
            File file = new File(fileName);
            fin = new FileInputStream(file);
            // The array is sized from file length and filled with a single read; a missing file or
            // any exception gives null.
            byte[] content = new byte[(int) file.length()];
            fin.read(content);
            return Base64.encodeToString(content, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (fin != null) fin.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Clear the file in Storage directory
     */
    public static void clearAppStorage() {
        // Deletes only the direct children of the app storage folder, through clearFilesInDir.
        String path = getAppStoragePath();
        clearFilesInDir(path);
    }

    public static void openJpegFile(String uri, Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri photoPath = Uri.fromFile(new File(uri));
        intent.setDataAndType(photoPath, "image/jpeg");
        context.startActivity(intent);
    }

    private static File getOrCreateFileCacheDir(Context context) {
        // The mkdirs result is not checked; the folder is returned whether or not it could be
        // created.
        File cacheDir = new File(getFileCachePath(context));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static String encodeBitmapToJpegBase64(Bitmap source) {
        ByteArrayOutputStream bos = null;
        String ret = null;
        try {
            if (null != source) {
                bos = new ByteArrayOutputStream();
                // Always JPEG at quality 100; a null source returns null, the same result
                // encodeBitmapToBase64 gives for a non-png type.
                source.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                byte[] bytes = bos.toByteArray();
                ret = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            ret = null;
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    public static void writeInternalString(Context context, String fileName, String text) throws IOException {
        // Encodes with the platform default charset; writeInternalFile closes this stream after
        // copying it into the private file.
        InputStream is = new ByteArrayInputStream(text.getBytes());
        writeInternalFile(context, fileName, is);
    }

}
