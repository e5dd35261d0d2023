/*
 * Receives a file URI from another app and hands it to the app's main flow. onResume picks the
 * destination intent once: LoadingActivity when no MainActivity is in the activity stack,
 * MainActivity otherwise. onAttachedToWindow then copies the incoming URI, path and file name into
 * that intent and, for content URIs, reads the bytes and saves them Base64-encoded through
 * FileFromIntent. When MainActivity is present, a menu offers open mode 1, open mode 2 or cancel;
 * otherwise the file is forwarded at once. Before the destination starts, applyFontScale records
 * the file in AppEvent as a "pdf" event.
 */
package com.brilalix.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileFromIntent;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ReceiveFileUriActivity extends BaseActivity {

    private static final String TAG = "ReceiveFileUriActivity";
    /**
     * Substrings matched against the lower-cased URI host; the gmail, email and other content
     * branches store the file the same way and differ only in their log text.
     */
    private static final String EMAIL_ATTACHMENT_AUTHORITY = "android.email.attachmentprovider";
    private static final String GMAIL_AUTHORITY = "gmail";

    /**
     * Destination intent, created in onResume only while null and then filled by convertUriToData
     * in onAttachedToWindow.
     */
    private Intent targetIntent;

    /**
     * Returns the provider's display name for the URI. When every query yields nothing, it returns
     * "unknown." plus the MIME type, so an unnamed PDF gives "unknown.application/pdf". If getType
     * throws the result is "unknown.", and a null type concatenates as "unknown.null".
     */
    public static String getFileName(Activity activity, Uri uri) {
        String fileName = "";
        if (fileName.isEmpty()) {
            fileName = queryDisplayName(activity, uri, OpenableColumns.DISPLAY_NAME);
        }
        if (fileName.isEmpty()) {
            fileName = queryDisplayName(activity, uri, OpenableColumns.DISPLAY_NAME);
        }
        if (fileName.isEmpty()) {
            fileName = queryDisplayName(activity, uri, OpenableColumns.DISPLAY_NAME);
        }
        if (fileName.isEmpty()) {
            String mimeType = "";
            try {
                mimeType = activity.getContentResolver().getType(uri);
            } catch (Exception ignore) {
            }
            fileName = "unknown." + mimeType;
        }
        Logger.error(TAG, "contentUriFilename: fileName = " + fileName);
        return fileName;
    }

    /**
     * Queries one column and reads it from the first row. A null cursor, a missing column or an
     * empty result all yield an empty string, because on an empty cursor moveToFirst fails and
     * getString throws into the catch. A null column value becomes "" as well.
     */
    private static String queryDisplayName(Activity ctx, Uri uri, String displayName) {
        Cursor cr = ctx.getContentResolver().query(uri, new String[]{displayName,},
                null, null, null);
        if (cr != null) {
            String result = "";
            cr.moveToFirst();
            try {
                result = cr.getString(cr.getColumnIndexOrThrow(displayName));
            } catch (Exception e) {
                Logger.error(TAG, "contentUriFilename: cursor exception");
            }
            cr.close();
            return result != null ? result : "";
        } else {
            Logger.error(TAG, "contentUriFilename: cursor == null");
        }
        return "";
    }

    /**
     * Copies the URI into the intent as data and as the KEY_EXTRA_URI string, and adds its path as
     * KEY_EXTRA_FILE_PATH when the scheme is non-empty. Content URIs also get KEY_EXTRA_FILE_NAME
     * and have the whole file saved via FileFromIntent. A file scheme only logs the path, which
     * applyFontScale resolves later. An empty scheme adds nothing beyond the data and
     * KEY_EXTRA_URI.
     */
    public static void convertUriToData(Activity activity, Intent intent, Uri uri) {
        if (uri == null || uri == null) {
            return;
        }

        intent.setData(uri);
        intent.putExtra("KEY_EXTRA_URI", uri.toString());

        String scheme = uri.getScheme();
        String filePath = uri.getPath();

        if (scheme != null && !"".equals(scheme)) {
            if (filePath != null) {
                intent.putExtra("KEY_EXTRA_FILE_PATH", filePath);
            }

            // Matching is by substring, so any scheme containing "content" takes this branch. Each
            // content branch returns, so the file check below sees only non-content schemes.
            if (scheme.contains("content")) {
                String fileName;

                if (uri.getHost().toLowerCase(Locale.ENGLISH).contains(GMAIL_AUTHORITY)) {
                    try {
                        fileName = getFileName(activity, uri);
                        Logger.info(TAG, "convertUriToData content gmail -> filePath: " + filePath + "; fileName: " + fileName);
                        intent.putExtra("KEY_EXTRA_FILE_NAME", fileName);
                        // The full content is held in memory, and its Base64 text runs to about
                        // four thirds of the byte count: 3 MB becomes 4 MB of characters. If
                        // openInputStream throws FileNotFoundException or SecurityException, the
                        // error is logged and the method ends with the name extra set but nothing
                        // saved.
                        byte[] data = readStreamBytes(activity.getContentResolver().openInputStream(uri));
                        FileFromIntent.saveFileBytes(activity, data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null);
                        return;
                    } catch (SecurityException | FileNotFoundException exception) {
                        Logger.error(TAG, Log.getStackTraceString(exception));
                        return;
                    }
                } else if (uri.getHost().toLowerCase(Locale.ENGLISH).contains(EMAIL_ATTACHMENT_AUTHORITY)) {
                    try {
                        fileName = getFileName(activity, uri);
                        Logger.info(TAG, "convertUriToData content email -> filePath: " + filePath + "; fileName: " + fileName);
                        intent.putExtra("KEY_EXTRA_FILE_NAME", fileName);
                        byte[] data = readStreamBytes(activity.getContentResolver().openInputStream(uri));
                        FileFromIntent.saveFileBytes(activity, data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null);
                        return;
                    } catch (SecurityException | FileNotFoundException exception) {
                        Logger.error(TAG, Log.getStackTraceString(exception));
                        return;
                    }
                } else {
                    try {
                        fileName = getFileName(activity, uri);
                        Logger.info(TAG, "convertUriToData content -> filePath: " + filePath + "; fileName: " + fileName);
                        intent.putExtra("KEY_EXTRA_FILE_NAME", fileName);
                        byte[] data = readStreamBytes(activity.getContentResolver().openInputStream(uri));
                        FileFromIntent.saveFileBytes(activity, data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null);
                    } catch (SecurityException | FileNotFoundException exception) {
                        Logger.error(TAG, Log.getStackTraceString(exception));
                    }
                    return;
                }
            }

            if (!scheme.contains("file")) {
                return;
            }
            Logger.info(TAG, "convertUriToData file -> filePath: " + filePath);
        }
    }

    /**
     * Reads until end of stream in 16 KB chunks. On IOException it returns null, and the callers
     * then save an empty value so no earlier file is kept. The stream is always closed.
     */
    private static byte[] readStreamBytes(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int nRead;
        try {
            while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, nRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return null;
        } finally {
            FileUtil.closeAll(inputStream);
        }
        return outputStream.toByteArray();
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initFlow() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new URI; targetIntent is kept, since
        // onResume builds it only while null.
        Logger.info(TAG, "onNewIntent: intent.getExtra=" + (intent.getExtras() != null) + "; getIntent.getData()=" + getIntent().getData());
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.info(TAG, "onPostCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built only once. setExternalLaunch(true) marks the launch on the application object
        // before either destination is chosen.
        if (targetIntent == null) {
            getBaseApplication().setExternalLaunch(true);
            if (!ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                targetIntent = new Intent(this, LoadingActivity.class);
            } else {
                targetIntent = new Intent(this, MainActivity.class);
            }

            Logger.info(TAG, "onResume: getIntent.getData != null ? " + (getIntent().getData() != null));
            getIntent().getData();
        }
    }

    /**
     * Records the received file in AppEvent. Content URIs store the name extra and the value
     * returned by FileFromIntent.getSavedFileBytes; file URIs store the resolved path. Type "pdf"
     * is set before the scheme checks, so a rejected path still leaves that type. No path is set
     * when there is no data, the scheme is empty, the scheme is neither content nor file, or the
     * file lies inside the app's data directory.
     */
    private void applyFontScale() {
        Uri uri = targetIntent.getData();
        if (uri == null) {
            return;
        }

        String scheme = uri.getScheme();
        String pdfPath = "";

        if (scheme == null || "".equals(scheme)) {
            return;
        }

        AppEvent.getInstance().setType("pdf");
        if (scheme.contains("content")) {
            AppEvent.getInstance().setPdfName(targetIntent.getStringExtra("KEY_EXTRA_FILE_NAME"));
            pdfPath = FileFromIntent.getSavedFileBytes(this);
            AppEvent.getInstance().setPdfPath(pdfPath);

        } else {
            if (!scheme.contains("file")) {
                return;
            }
            pdfPath = FileUtil.getPathFromUri(this, targetIntent.getData());
            if (isInAppDataDir(pdfPath)) {
                Logger.error(TAG, "applyFontScale: file path not accepted");
                return;
            }
            AppEvent.getInstance().setPdfPath(pdfPath);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With dataDir
     * /data/user/0/app, the path /data/user/0/app/../app/files/a.pdf resolves inside and returns
     * true, while /data/user/0/app2/a.pdf fails the separator-suffixed prefix test and returns
     * false. An empty path returns false; an IOException returns true, which makes applyFontScale
     * reject the file.
     */
    private boolean isInAppDataDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonicalPath = new File(path).getCanonicalPath();
            return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult");
        String tag = TAG + " onActivityResult";
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result is read, and the resolved file name is just logged.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String fileName = getFileName(this, uri);
            Logger.error(tag, "=" + fileName);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On first attach this runs after onResume, so targetIntent is already set when the URI is
        // copied into it.
        if (getIntent().getData() != null) {
            convertUriToData(this, targetIntent, getIntent().getData());
            // With MainActivity present, the first two callbacks set open mode 1 or 2 before
            // forwarding the file, and the third clears AppEvent and finishes without forwarding.
            // Otherwise the file goes straight to the destination intent chosen in onResume.
            if (ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                AppUtils.getInstance().showReceiveFileMenu(this, this.getWindow().getDecorView(),
                        new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                getBaseApplication().setOpenMode(1);
                                applyFontScale();
                                startActivity(targetIntent);
                                finish();
                            }
                        }, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                getBaseApplication().setOpenMode(2);
                                applyFontScale();
                                startActivity(targetIntent);
                                finish();
                            }
                        }, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                // cancel
                                AppEvent.getInstance().clearData();
                                finish();
                            }
                        });
            } else {
                applyFontScale();
                startActivity(targetIntent);
                finish();
            }
        }
    }
}
