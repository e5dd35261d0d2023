/*
 * Turns picker and camera results into file paths, identifies file types from their leading bytes,
 * and uploads images as multipart requests, reporting each outcome to a Handler.
 * resolveActivityResultPath sends picked Uris through getRealPathFromUri and queryDataColumn, and
 * copies a camera content Uri into internal storage. uploadImages looks up each bean's compressed
 * file through ImageSelector.getCompressedFile and sends it with uploadFile, which posts message
 * what 2 for every outcome. uploadImage sends one file, deletes it on every listener path and
 * posts what 3. Both set the shared static uploadResultCode, which onStart and onFailure overwrite
 * with ERROR.
 */
package com.brilalix.com.utils.fileprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brilalix.com.bean.VSSDataBean;
import com.brilalix.com.bean.VSSImageUploadBean;
import com.brilalix.com.bean.uploadimage.UploadImageBean;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.utils.IOUtils;

public class UploadHelper {

    public static final String TAG = "d";

    /**
     * Shared by every upload in progress: set to SUCCESS when uploadImage or uploadImages starts,
     * and to ERROR in the listeners' onStart and onFailure.
     */
    public static String uploadResultCode;

    // 建立二进制文件头和文件类型的map
    public static final HashMap<String, String> FILE_TYPE_MAP = new HashMap<String,String>();
    static {
        // Keys are uppercase hex signatures of a file's leading bytes, matched by
        // getFileExtension; the values are the extension names it returns, which CompressTask
        // compares with fileSupportType.
        FILE_TYPE_MAP.put("FFD8FF", "jpg");
        FILE_TYPE_MAP.put("89504E47", "png");
        FILE_TYPE_MAP.put("47494638", "gif");
        FILE_TYPE_MAP.put("49492A00", "tif");
        FILE_TYPE_MAP.put("424D", "bmp");
        FILE_TYPE_MAP.put("41433130", "dwg"); // CAD
        FILE_TYPE_MAP.put("38425053", "psd");
        FILE_TYPE_MAP.put("7B5C727466", "rtf");
        FILE_TYPE_MAP.put("3C3F786D6C", "xml");
        FILE_TYPE_MAP.put("68746D6C3E", "html");
        FILE_TYPE_MAP.put("44656C69766572792D646174653A", "eml"); // 邮件
        FILE_TYPE_MAP.put("D0CF11E0", "doc");
        FILE_TYPE_MAP.put("5374616E64617264204A", "mdb");
        FILE_TYPE_MAP.put("252150532D41646F6265", "ps");
        FILE_TYPE_MAP.put("255044462D312E", "pdf");
        FILE_TYPE_MAP.put("504B0304", "zip");
        FILE_TYPE_MAP.put("52617221", "rar");
        FILE_TYPE_MAP.put("57415645", "wav");
        FILE_TYPE_MAP.put("41564920", "avi");
        FILE_TYPE_MAP.put("2E524D46", "rm");
        FILE_TYPE_MAP.put("000001BA", "mpg");
        FILE_TYPE_MAP.put("000001B3", "mpg");
        FILE_TYPE_MAP.put("6D6F6F76", "mov");
        FILE_TYPE_MAP.put("3026B2758E66CF11", "asf");
        FILE_TYPE_MAP.put("4D546864", "mid");
        FILE_TYPE_MAP.put("1F8B08", "gz");
        FILE_TYPE_MAP.put("", "");
        FILE_TYPE_MAP.put("", "");
    }

    /**
     * Returns an unset path when the result is not OK or the request code is unknown.
     */
    public static String resolveActivityResultPath(Context context, int requestCode, int resultCode, Intent data, Uri fileUri) {
        String filePath = "";
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 4608, 4609 and 4610 are the decimal values of ImageSelector's camera, document
                // and gallery request codes.
                case 4608: //拍照
                    //通过uri获取文件路径
                    if (fileUri == null) { return ""; }
                    if(fileUri.getScheme().toString().compareTo("file")==0) {
                        String path = fileUri.toString();
                        path=path.replaceFirst("file:///", "/");
                        filePath = path.trim(); //返回文件的绝对路径
                    }else {
                        //content类型的uri，复制到应用目录
                        filePath = copyToCache(context, fileUri);
                    }
                    //通知媒体扫描拍完的照片
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    break;
                case 4609: //文档选择
                case 4610: //相册
                    // Resolution uses the Uri the picker put in data.
                    filePath = getRealPathFromUri(context, data.getData());
                    break;
            }
        }
        return filePath;
    }

    /**
     * 在API19以上，getRealPathFromUri获取的是真实路径
     * @param context
     * @param uri
     * @return
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context context, Uri uri) {
        String filePath = "";
        if (null == uri || context == null){
            return filePath;
        }
        // Document Uris from the system picker are resolved from their document id according to
        // the provider authority, and file Uris give their path directly. Any other Uri is looked
        // up in the _data column at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            //如果是document类型的uri,则通过document id来进行处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if (isExternalStorageDocument(uri)) {
                //例如 primary:1.jpg
                String[] split = documentId.split(":");
                // Only the primary volume is mapped, to the external storage directory plus the
                // part after the colon; ids on other volumes, or without a colon, leave the path
                // unset.
                if(split != null && split.length >= 2){
                    String type = split[0];
                    if("primary".equalsIgnoreCase(type)){
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
                return filePath;
            } else if (isDownloadsDocument(uri)) {
                //例如 123、raw:/storage/emulated/0/Download/1.pdf、msf:24
                if (documentId.startsWith("raw:")) {
                    // The part after the four-character prefix is already a path and is returned
                    // as is.
                    return documentId.substring(4);
                } else if (documentId.startsWith("msf:")) {
                    // msf: ids and plain numeric ids become content Uris and fall through to the
                    // _data query below; "msf:24" becomes row 24 of the Downloads table. A
                    // non-numeric id makes Long.valueOf throw NumberFormatException, which reaches
                    // the caller.
                    uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Long.valueOf(documentId.substring(4)));
                } else {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                }
            } else {
                if (isMediaDocument(uri)) {
                    String[] split = documentId.split(":");
                    if(split != null && split.length >= 2){
                        String type = split[0];
                        Uri contentUri = null;
                        // The type prefix picks the table, so "image:42" queries the images table
                        // for _id 42; types other than image, video or audio leave the path unset.
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            return filePath;
                        }
                        // _ID is the shared "_id" column name, so the same selection also works
                        // for the video and audio tables.
                        final String selection = MediaStore.Images.Media._ID + "=?";
                        final String[] selectionArgs = new String[]{
                                split[1]
                        };
                        filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                        return filePath;
                    }
                }
                return filePath;
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的Uri,直接获取图片的真实路径即可
            filePath = uri.getPath();
            return filePath;
        }

        //MediaStore (和媒体文件相关的provider)
        if (TextUtils.isEmpty(filePath)) {
            // Reached for content Uris that are not document Uris and for Downloads ids converted
            // above, since filePath is still empty in both cases.
            filePath =  queryDataColumn(context, uri, null, null);
        }
        return filePath;
    }

    /**
     * 从数据库查询_data列的值
     * @param context
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    @SuppressLint("NewApi")
    private static String queryDataColumn(Context context, Uri uri,
                                          String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        String result = null;

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            // Only the first row is read, and a null cursor or no row returns null. A missing
            // _data column makes getColumnIndexOrThrow throw IllegalArgumentException, and finally
            // still closes the cursor.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(index);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 从URI获取文件名；content://com.photo/1400067990387.png -> 1400067990387.png
     * @param uri :content://com.photo/1400067990387.png
     * @return :1400067990387.png
     */
    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        // Everything after the last '/' is the name; a path without '/' gives null.
        int cut = path.lastIndexOf('/');
        String fileName = null;
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * 根据文件的二进制数据头来判断文件的类型
     * @return 文件类型
     */
    public static String getFileExtension(String filePath) {
        String res = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);
            // Only three bytes are read, so a key matches when it starts with those six hex
            // digits, and HashMap order decides which of several matching keys wins. A file
            // beginning FF D8 FF gives "FFD8FF" and returns "jpg".
            byte[] b = new byte[3];
            is.read(b, 0, b.length);
            String fileCode = bytesToHex(b);
            Set<String> keySet = FILE_TYPE_MAP.keySet();
            for (String key : keySet) {
                if (key.startsWith(fileCode)) {
                    res = FILE_TYPE_MAP.get(key);
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // null means the file could not be opened or read, or no signature matched; CompressTask
        // reports it as UNSUPPORTED_TYPE when a type list is set.
        return res;
    }

    private static String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty array gives null.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes "FF" and
            // not "FFFFFFFF"; single-digit values get a leading zero, so 0x0A becomes "0A".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 上传一个文件
     * @param context
     * @param handler
     * @param uploadBean
     * @param targetFile
     */
    private static void uploadFile(Activity context, Handler handler, UploadImageBean uploadBean, File targetFile){
        final UploadImageBean bean = uploadBean;
        // Every callback posts the same bean with what 2, so the Handler gets one message for each
        // call to onStart, onFailure, onSuccess, onError or onException.
        TokenListener vssTokenRequestListener = new TokenListener() {
            @Override
            public void onStart() {
                uploadResultCode = UploadResultCode.ERROR;
                bean.setResultCode(UploadResultCode.ERROR);
                bean.setVssResult("");
                sendResult(handler, bean);
            }

            @Override
            public void onFailure(Exception e) {
                uploadResultCode = UploadResultCode.ERROR;
                bean.setResultCode(UploadResultCode.ERROR);
                bean.setVssResult("");
                sendResult(handler, bean);
            }

            @Override
            public void onSuccess(Call call, Response response) {
                String result;
                if (response.isSuccessful() && response.body() != null) {
                    result = null;
                    try {
                        result = response.body().string();
                    } catch (IOException e) {
                    }
                    // A response without "<body>" goes to onException and is reported as ERROR.
                    if (result == null || !result.contains("<body>")) {
                        onException(null);
                        return;
                    }
                    // Keeps the text between the first "<body>" and the next "</body>", removes
                    // newlines, tabs and carriage returns, then URL-encodes it: "<body>\n
                    // abc\t</body>" becomes " abc" and then "+abc".
                    String body = result.split("<body>")[1];
                    body = body.split("</body>")[0];

                    //去除所有的换行符、制表符和回车符
                    body = body.replaceAll("\\n|\\t|\\r", "");
                    bean.setResultCode(UploadResultCode.SUCCESS);
                    try {
                        bean.setVssResult(URLEncoder.encode(body, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                }else{
                    bean.setResultCode(UploadResultCode.ERROR);
                    bean.setVssResult("");
                }
                // Also sent for a non-successful response, after the bean is marked ERROR.
                Message.obtain(handler, 2, bean).sendToTarget();
            }

            @Override
            public void onError(Request request, Exception e) {
                bean.setResultCode(UploadResultCode.ERROR);
                bean.setVssResult("");
                sendResult(handler, bean);
            }

            @Override
            public void onException(Exception e) {
                bean.setResultCode(UploadResultCode.ERROR);
                bean.setVssResult("");
                sendResult(handler, bean);
            }
        };
        String extension = UploadHelper.getFileExtension(bean.getFilePath());
        // The upload name is the bean's file name plus the extension read from the file's bytes,
        // so "photo" becomes "photo.jpg"; with no recognised type the bare name is used.
        String targetFileName = (extension==null)? bean.getFileName() : bean.getFileName() + "." + extension;

        Map<String,Object> headerMaps = new HashMap<>();
        headerMaps.put("Token", bean.getVssToken());
        headerMaps.put("File", targetFile);
        // 当前环境
        switch ("prod") {
            case "dev":
            case "sit":
                HttpUtils.uploadMultipartAsync(context, "https://upload.example/VSS/FileUpload", targetFileName, headerMaps, "application/octet-stream", vssTokenRequestListener);
                break;
            default:
                // Always taken, because the switch value is the literal "prod", so uploads go
                // through uploadMultipart.
                HttpUtils.uploadMultipart(context, "https://upload.example/VSS/FileUpload", targetFileName, headerMaps, "application/octet-stream", vssTokenRequestListener);
                break;
        }
    }

    /**
     * 上传单张图片，完成后删除本地文件
     * @param context
     * @param handler
     * @param filePath
     * @param vssToken
     * @param message
     * @param language
     * @param fileName
     */
    public static void uploadImage(Activity context, Handler handler, String filePath, String vssToken, final String message, final String language, final String fileName){
        // Set to SUCCESS before the request; the listener's onStart and onFailure change it to
        // ERROR.
        uploadResultCode = UploadResultCode.SUCCESS;
        final VSSImageUploadBean vssImageUploadBean = new VSSImageUploadBean();
        vssImageUploadBean.setLanguage(language);
        final VSSDataBean vssDataBean = new VSSDataBean();
        // Each callback deletes the local file at filePath and posts vssImageUploadBean with what
        // 3.
        TokenListener vssTokenRequestListener = new TokenListener() {
            @Override
            public void onStart() {
                uploadResultCode = UploadResultCode.ERROR;
                vssDataBean.setResultCode(UploadResultCode.ERROR);
                vssImageUploadBean.setData(vssDataBean);
                FileUtil.deletePath(filePath);
                Message.obtain(handler, 3, vssImageUploadBean).sendToTarget();
            }

            @Override
            public void onFailure(Exception e) {
                uploadResultCode = UploadResultCode.ERROR;
                vssDataBean.setResultCode(UploadResultCode.ERROR);
                vssImageUploadBean.setData(vssDataBean);
                FileUtil.deletePath(filePath);
                Message.obtain(handler, 3, vssImageUploadBean).sendToTarget();
            }

            @Override
            public void onSuccess(Call call, Response response) {
                // A non-successful response goes through onException, which marks ERROR, deletes
                // the file and posts the bean.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        String result = null;
                        try {
                            result = response.body().string();
                        } catch (IOException e) {
                        }
                        if (result == null || !result.contains("<body>")) {
                            onException(null);
                            return;
                        }
                        // Same extraction as in uploadFile, but the body is stored without URL
                        // encoding.
                        String body = result.split("<body>")[1];
                        body = body.split("</body>")[0];

                        //去除所有的换行符、制表符和回车符
                        body = body.replaceAll("\\n|\\t|\\r", "");
                        vssDataBean.setResultCode(UploadResultCode.SUCCESS);
                        vssDataBean.setVssResult(body);
                        vssImageUploadBean.setData(vssDataBean);
                    }
                    FileUtil.deletePath(filePath);
                } else {
                    onException(null);
                    return;
                }
                Message.obtain(handler, 3, vssImageUploadBean).sendToTarget();
            }

            @Override
            public void onError(Request request, Exception e) {
                vssDataBean.setResultCode(UploadResultCode.ERROR);
                vssImageUploadBean.setData(vssDataBean);
                FileUtil.deletePath(filePath);
                Message.obtain(handler, 3, vssImageUploadBean).sendToTarget();
            }

            @Override
            public void onException(Exception e) {
                vssDataBean.setResultCode(UploadResultCode.ERROR);
                vssImageUploadBean.setData(vssDataBean);
                FileUtil.deletePath(filePath);
                Message.obtain(handler, 3, vssImageUploadBean).sendToTarget();
            }
        };
        File file = new File(filePath);
        Map<String,Object> headerMaps = new HashMap<>();
        headerMaps.put("Token", vssToken);
        headerMaps.put("File", file);
        // The message argument is stored as the bean's token, while vssToken is what goes into the
        // Token header.
        vssImageUploadBean.setToken(message);
        // 当前环境
        switch ("prod") {
            case "dev":
            case "sit":
                HttpUtils.uploadMultipartAsync(context, "https://upload.example/VSS/FileUpload", fileName, headerMaps, "application/octet-stream", vssTokenRequestListener);
                break;
            default:
                // Only this branch runs, as the switch value is fixed.
                HttpUtils.uploadMultipart(context, "https://upload.example/VSS/FileUpload", fileName, headerMaps, "application/octet-stream", vssTokenRequestListener);
                break;
        }
    }

    /**
     * 批量上传压缩后的图片
     * @param context
     * @param handler
     * @param images 存放图片文件的数组
     */
    public static void uploadImages(Activity context, Handler handler, List<UploadImageBean> images){
        // Each bean's file is looked up by its app file id in the compressed directory; beans
        // whose file is missing or resolves outside that directory are skipped, and no message is
        // posted for them.
        uploadResultCode = UploadResultCode.SUCCESS;
        //for循环上传所有文件
        for(UploadImageBean uploadBean : images){
            File targetFile = ImageSelector.getCompressedFile(context, uploadBean.getAppFileId());
            if(targetFile != null){
                // uploadFile reads this path back from the bean to detect the extension, so it
                // must be set first.
                uploadBean.setFilePath(targetFile.getAbsolutePath());
                uploadFile(context, handler, uploadBean, targetFile);
            }
        }
    }

    /** 将Uri的内容复制到指定文件 */
    public static void copyUriToFile(Context context, Uri uri, File file) {
        try {
            // A null stream from the resolver means nothing is copied. An existing target is
            // overwritten, and an IOException is printed and swallowed.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream == null) return;

            OutputStream output = new FileOutputStream(file);

            IOUtils.copy(inputStream, output);

            inputStream.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定文件大小
     * @param filePath
     * @return 文件大小(bytes)
     * @throws IOException
     */
    public static long getFileSize(String filePath) throws IOException {
        long length = 0;
        File file = new File(filePath);
        if (file.exists()){
            FileInputStream fis = new FileInputStream(file);
            // Right after opening, available() on a FileInputStream gives the bytes left to read,
            // which is the file's size; a missing file gives 0.
            length = fis.available();
            fis.close();
        }
        return length;
    }

    private static String copyToCache(Context context, Uri documentUri) {

        // Copies into the files directory root under the Uri's last path segment, replacing any
        // file of that name; returns null when no name can be taken from the Uri.
        String fileName = getFileNameFromUri(documentUri);
        if (!TextUtils.isEmpty(fileName)) {
            File copyFile = new File(context.getFilesDir().getPath() + File.separator + fileName);
            copyUriToFile(context, documentUri, copyFile);
            return copyFile.getAbsolutePath();
        }
        return null;
    }

    private static void sendResult(Handler handler, UploadImageBean uploadBean) {
        // what 2 marks a per-file result from uploadFile; uploadImage posts 3 instead.
        Message.obtain(handler, 2, uploadBean).sendToTarget();
    }

    /**
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        // This and the two checks below compare the authority only; getRealPathFromUri uses them
        // to choose how to parse a document id.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     *
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
