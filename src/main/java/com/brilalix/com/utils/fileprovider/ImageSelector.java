/*
 * Lets a screen pick an image from the camera, the gallery or a document picker, then compresses
 * it off the main thread and reports back through ImageCallback. initPaths must run first: it
 * fills the static rootPath, cameraPath and compressedPath under the app's internal files
 * directory, and newCameraFilePath and CompressTask read them without setting them. A caller makes
 * a camera path, calls selectImage or one of the open methods, and passes its onActivityResult
 * data to handleActivityResult with the same camera path and a JSON config. That starts a
 * CompressTask, which checks the file type, has ImageCompressor target a timestamp-named file
 * under compressedPath, and calls onCompressed or onResult. getCompressedFile later finds those
 * files by name.
 */
package com.brilalix.com.utils.fileprovider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.R;
import com.brilalix.com.bean.uploadimage.SelectImageBean;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelector {

    public static final String UPLOAD_ROOT = "Upload/";
    public static final String CAMERA_DIR = "Upload/Camera/";
    /**
     * These are relative to rootPath and end with a slash, so compressedPath + fileName forms a
     * full path without another separator.
     */
    public static final String COMPRESSED_DIR = "Upload/Compressed/";
    /**
     * Filled by initPaths and empty until then; once all three are set they keep their values for
     * the life of the process.
     */
    public static String rootPath = "";
    public static String cameraPath = "";
    public static String compressedPath = "";
    private static final String TAG = "b";
    /**
     * 选择器回调
     */
    public interface ImageCallback {

        /**
         * 处理失败时回调结果码
         *
         * @param resultCode 结果码
         * @param uri        文件地址
         * @param configJson 配置文件
         */
        void onResult(final String resultCode, final String uri, final String configJson);

        /**
         * 图片压缩处理结果回调
         *
         * @param timeStamp       文件名（Upload/Compressed/下的文件名，没有后缀）
         * @param uri             文件地址
         * @param thumbnailWidth  缩略图宽
         * @param thumbnailHeight 缩略图高
         * @param configJson      配置文件（内部包含配置参数）
         * @param fileName        原始文件名（不含路径，有后缀名）
         */
        void onCompressed(final String timeStamp, final String uri, final int thumbnailWidth, final int thumbnailHeight, final String configJson, final String fileName);
    }

    /**
     * 处理Activity返回的图片文件结果，进行压缩.
     *
     * @param context              当前页面上下文
     * @param requestCode          当前Activity的请求码
     * @param resultCode           Activity返回码
     * @param data                 返回时携带的数据
     * @param cameraImageFilePath  相机拍摄的图片保存地址（其他选择类型时可以传递null）
     * @param configJson           压缩参数配置文件
     * @param callback             回调{ @link onCompressed }
     * @return 1已处理，0未处理，-1未知请求码
     */
    public static int handleActivityResult(Context context, int requestCode, int resultCode, Intent data, String cameraImageFilePath, String configJson, ImageCallback callback){
        // Starts at 0, so any result other than RESULT_OK returns 0 whatever the request code; -1
        // is only reached for an OK result with an unknown code.
        int returnCode = 0;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    returnCode = 1;
                    // The photo is only at the path that openCamera told the camera to write, so
                    // an empty path or a file that was never created gives 0 and starts no task.
                    if(TextUtils.isEmpty(cameraImageFilePath) || !new File(cameraImageFilePath).exists()){
                        returnCode = 0;
                    }else{
                        // The task runs asynchronously: the return value only says a task was
                        // started, and the outcome arrives later through callback.
                        new CompressTask(cameraImageFilePath, configJson, callback).execute();
                    }

                    break;
                case REQUEST_CODE_PHOTO_Doc:
                case REQUEST_CODE_PHOTO_GALLERY:
                    returnCode = 1;
                    if(data == null) {
                        returnCode = 0;
                    }else{
                        // Both the document picker and the gallery put a Uri in data; it is turned
                        // into a file path for CompressTask, and an empty path means nothing is
                        // compressed.
                        String filePath = FileUtil.getPathFromUri(context, data.getData());
                        if(!TextUtils.isEmpty(filePath)){
                            new CompressTask(filePath, configJson, callback).execute();
                        }else{
                            returnCode = 0;
                        }
                    }
                    break;
                default:
                    returnCode = -1;
                    break;
            }
        }
        return returnCode;
    }

    /**
     * startActivityForResult 请求码
     */
    private static final int REQUEST_CODE_CAMERA = 0x1200;
    /**
     * In decimal these are 4608, 4609 and 4610, which UploadHelper.resolveActivityResultPath
     * matches as literals, so the two must change together.
     */
    private static final int REQUEST_CODE_PHOTO_Doc = 0x1201;
    private static final int REQUEST_CODE_PHOTO_GALLERY = 0x1202;

    // 显示带取消按钮的选择对话框
    public static AlertDialog showChoiceDialog(Context context, String title, String[] choices, DialogInterface.OnClickListener choiceListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(choices, choiceListener);
        // The listener does nothing; AlertDialog dismisses itself when a dialog button is clicked,
        // so cancelling only closes the dialog.
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // show() builds and displays the dialog, and the returned instance lets the caller dismiss
        // it later.
        return builder.show();
    }

    public static Uri getFileUri(Context context, String cameraImageFilePath) {
        File mTakePhotoFile = new File(cameraImageFilePath);
        // The authority must match the app's declared FileProvider, and getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        return FileProvider.getUriForFile(context, "com.brilalix.com.provider.fileProvider", mTakePhotoFile);
    }

    /**
     * Returns the config only when it parses and its numbers are in range: fileMaxSize above 0,
     * compress and thumbnail widths 0 to 1920 and heights 0 to 1440. Any parse failure, including
     * a non-numeric field, goes to the catch and yields null. For example compressWidth "2000" or
     * fileMaxSize "0" returns null, while widths of "0" pass.
     */
    public static SelectImageBean parseSelectImageBean(String jsonStr){
        try{
            SelectImageBean selectImageBean = JSON.parseObject(jsonStr, SelectImageBean.class);
            long maxSize = Long.parseLong(selectImageBean.getFileMaxSize());
            int cHeight = Integer.parseInt(selectImageBean.getCompressHeight());
            int cWidth = Integer.parseInt(selectImageBean.getCompressWidth());
            int tHeight = Integer.parseInt(selectImageBean.getThumbnailHeight());
            int tWidth = Integer.parseInt(selectImageBean.getThumbnailWidth());
            if(maxSize<=0){
                return null;
            }else if(cWidth<0 || cWidth > 1920 || cHeight<0 || cHeight > 1440){
                return null;
            }else if(tWidth<0 || tWidth > 1920 || tHeight<0 || tHeight > 1440){
                return null;
            }
            return  selectImageBean;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * 在相机目录下新建相机文件的地址
     * @param context
     * @return
     */
    public static String newCameraFilePath(Context context){
        // Relies on initPaths having set cameraPath; this method does not call it.
        File dir = new File(cameraPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names the photo after the current time to the millisecond, 17 digits followed by .jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return dir.getPath() + File.separator + timeStamp + ".jpg";
    }

    /**
     * 调用相册功能选择图片
     *
     * @param context
     */
    public static void openGalleryPick(Activity context){
        // 从相册中选择
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result comes back to the Activity's onActivityResult with this code, and
        // handleActivityResult handles it the same way as a document pick.
        context.startActivityForResult(intent, REQUEST_CODE_PHOTO_GALLERY);
    }

    /**
     * 调用系统相机功能拍照
     *
     * @param context

     * @param cameraImageFilePath
     */
    public static void openCamera(final Activity context, String cameraImageFilePath) {

        Intent takePhotoIntent = new Intent();
        // The Uri is built before the intent is sent, so if getFileUri throws, no camera is
        // launched.
        Uri uri = getFileUri(context, cameraImageFilePath);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        //Build.VERSION_CODES.KITKAT:4.4及以下版本，设置访问权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            //通过包管理器获取符合intent的活动
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // On KitKat and older, grant flags on the intent do not reach the EXTRA_OUTPUT Uri, so
            // each app that can handle the capture intent gets read and write access explicitly;
            // the camera needs write access to save the photo.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The photo ends up at cameraImageFilePath, so the caller must keep that path and pass it
        // to handleActivityResult.
        context.startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);

    }

    /**
     * 检查文件大小是否超出限制
     * @param currentFileSize 当前文件原始大小
     * @param fileMaxSize 指定最大文件大小
     * @return true文件大小超出限制 false没有超出限制
     */
    public static boolean isSizeExceeded(long currentFileSize,long fileMaxSize){
        // Non-positive sizes are treated as no limit and never count as exceeded; 3000000 against
        // 2000000 is true, while any size against 0 is false.
        return (currentFileSize > 0 && fileMaxSize > 0 && currentFileSize > fileMaxSize);
    }

    /**
     * 选择图片
     * @param activity
     * @param type 类型
     * @param cameraImgFilePath 相机拍摄的图片文件路径
     */
    public static boolean selectImage(Activity activity, String type, String cameraImgFilePath) {
        // Returns false only for a null activity or type; otherwise a picker or dialog is started
        // and true is returned before any image has been picked.
        if(activity==null || type==null ){
            return false;
        }
        // Only "camera" and "photo" are recognised; any other type shows the three-way source
        // dialog.
        switch (type) {
            case "camera":
                openCamera(activity, cameraImgFilePath);
                break;
            case "photo":
                openDocumentPicker(activity);
                break;
            default:
                showSourceDialog(activity, cameraImgFilePath);
        }
        return true;
    }

    /**
     * 获取已存放的压缩后的图片
     * @param context
     * @param fileName 压缩后的图片的文件名
     * @return
     */
    public static File getCompressedFile(Context context, String fileName){
        // Calls initPaths so compressedPath is set even when nothing else has run in this process.
        initPaths(context);
        File file = new File(compressedPath + fileName);
        // Rejects names that resolve outside the compressed directory, such as "../other.jpg",
        // returning null as for a missing file.
        if (!isInsideDirectory(new File(compressedPath), file)) {
            return null;
        }
        return (file.exists())? file : null;
    }

    /**
     * Any IOException while resolving either path counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve "..", "." and symbolic links, and the added separator stops
            // "/files/Upload/Compressed" from matching a sibling such as
            // "/files/Upload/CompressedOld/a".
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void openDocumentPicker(Activity activity) {

        Intent intent = new Intent();
        // The intent is limited to image MIME types; from KitKat on ACTION_OPEN_DOCUMENT opens the
        // system document picker, and older versions use ACTION_GET_CONTENT.
        intent.setType("image/*");
        //判断系统
        intent.setAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        try{
            activity.startActivityForResult(intent, REQUEST_CODE_PHOTO_Doc);
        }catch (ActivityNotFoundException anf){
            // When no app handles the intent, a toast posted to the UI thread is shown and the
            // exception does not reach the caller.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,R.string.not_find_app_store, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showSourceDialog(final Activity activity, final String cameraImageFilePath) {
        // The order of these labels must match the which indexes below: 0 camera, 1 gallery,
        // anything else the document picker.
        String[] choices = new String[]{
                activity.getString(R.string.camera_prompt),
                activity.getString(R.string.gallery_prompt),
                activity.getString(R.string.gallery_content)};
        showChoiceDialog(activity, "", choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openCamera(activity, cameraImageFilePath);
                        break;
                    case 1:
                        openGalleryPick(activity);
                        break;
                    default:
                        openDocumentPicker(activity);
                        break;
                }
            }
        });
    }

    public static void initPaths(Context context) {
        // Recomputes all three paths if any one is empty, otherwise keeps the first values. For a
        // files directory /x/files this gives /x/files/Upload/Camera/ and
        // /x/files/Upload/Compressed/.
        if(TextUtils.isEmpty(rootPath) || TextUtils.isEmpty(cameraPath) || TextUtils.isEmpty(compressedPath)){
            rootPath = context.getFilesDir().getPath();
            cameraPath = rootPath + File.separator + CAMERA_DIR;
            compressedPath = rootPath + File.separator + COMPRESSED_DIR;
        }
    }

    private boolean isJsonValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * 由于图片的压缩操作比较耗时，所以压缩操作需要放在子线程中执行，返回结果也通过callback回调函数返回
     */
    static class CompressTask extends AsyncTask<String, Void, String> {
        private String sourcePath;
        private String configJson;

        /**
         * Parsed from configJson in doInBackground; AsyncTask makes values written there visible
         * to onPostExecute, which reads them on the main thread.
         */
        private long maxFileSize;
        private int compressWidth;
        private int compressHeight;
        private int thumbnailWidth;
        private int thumbnailHeight;

        /**
         * timeStamp is the name of the compressed file, which has no extension; targetPath is that
         * file's full path.
         */
        private String timeStamp;
        private String targetPath;
        private ImageCallback callback;
        private String fileName;
        private String supportedTypes;
        private SelectImageBean imageBean;

        public CompressTask(final String sourcePath, String configJson, ImageCallback callback) {
            this.sourcePath = sourcePath;
            this.configJson = configJson;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... args) {
            // A missing source path or config returns null, which onPostExecute sends down the
            // error branch.
            if (!TextUtils.isEmpty(sourcePath) && !TextUtils.isEmpty(configJson)) {
                String resultCode = UploadResultCode.ERROR;
                try {
                    File sourceFile = new File(sourcePath);
                    // The config is parsed again here, not through parseSelectImageBean, so those
                    // range checks are not applied; a non-numeric field throws and ends as ERROR.
                    imageBean = JSON.parseObject(configJson, SelectImageBean.class);
                    supportedTypes = imageBean.getFileSupportType();
                    fileName = sourceFile.getName();
                    maxFileSize = Long.parseLong(imageBean.getFileMaxSize());
                    compressWidth = Integer.parseInt(imageBean.getCompressWidth());
                    compressHeight = Integer.parseInt(imageBean.getCompressHeight());
                    thumbnailWidth = Integer.parseInt(imageBean.getThumbnailWidth());
                    thumbnailHeight = Integer.parseInt(imageBean.getThumbnailHeight());

                    // The type is read from the file's first bytes, not its name, and then checked
                    // as a substring of fileSupportType: with "jpg,png" a JPEG passes, and an
                    // unrecognised header gives UNSUPPORTED_TYPE. An empty fileSupportType skips
                    // the check.
                    String fileExtension = UploadHelper.getFileExtension(sourcePath);
                    if(!TextUtils.isEmpty(supportedTypes)){
                        if(TextUtils.isEmpty(fileExtension) || !supportedTypes.contains(fileExtension)) {
                            return UploadResultCode.UNSUPPORTED_TYPE; //文件类型不支持
                        }
                    }

                    timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                    // compressedPath comes from initPaths, which must have run before the task
                    // starts.
                    File compressedDir = new File(compressedPath);
                    if (!compressedDir.exists()) {
                        compressedDir.mkdirs();
                    }
                    targetPath = compressedDir.getPath() + File.separator + timeStamp;

                    Logger.info("UploadPic", "CompressTask -> sourceFileLength=" + sourceFile.length());
                    resultCode = ImageCompressor.compressImage(sourcePath, targetPath, "", compressWidth, compressHeight, maxFileSize);
                    File targetFile = new File(targetPath);
                    // Success needs three things: SUCCESS from the compressor, an output file that
                    // exists, and a size no larger than maxFileSize. Any other outcome is reported
                    // as COMPRESS_FAILED, whatever code the compressor returned.
                    if(UploadResultCode.SUCCESS.equals(resultCode) && targetFile.exists() && targetFile.length() <= maxFileSize){
                        return UploadResultCode.SUCCESS;
                    }
                    return UploadResultCode.COMPRESS_FAILED; //把不规范的错误码进行转换一下
                } catch (Exception e) {
                    // Parse and I/O errors are logged and reported as ERROR instead of being
                    // thrown.
                    Logger.debug(TAG,  Log.getStackTraceString(e));
                    resultCode = UploadResultCode.ERROR;
                }
                return resultCode;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result picks the error branch, but onResult still receives the raw result,
            // which is null in that case.
            switch(result == null ? UploadResultCode.ERROR : result){
                case UploadResultCode.SUCCESS:
                    Logger.info("UploadPic", "CompressTask -> targetFileLength=" + (new File(targetPath)).length());
                    // Passing timeStamp to getCompressedFile finds this file again later; fileName
                    // is the source file's own name.
                    callback.onCompressed(timeStamp, targetPath, thumbnailWidth, thumbnailHeight, configJson, fileName);
                    break;
                default:
                    callback.onResult(result, "", configJson);
                    break;
            }
        }
    }

}
