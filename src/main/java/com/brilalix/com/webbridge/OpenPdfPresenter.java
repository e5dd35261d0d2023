/*
 * Opens, shows and saves PDF documents for a web page. openPdf parses the page's JSON and stores
 * the title, URL and download settings on the one shared instance. It then opens either a
 * full-screen "PDFVIEWER" fragment or a dialog. render takes a bundle with the fetched bytes or an
 * error message, and either shows the error panel or keeps the bytes and loads them into the
 * PDFView. requestDownload, downloadPdf and writeFile then check permission, optionally confirm,
 * and copy those bytes into the public Downloads folder. openPdf has to run before render and the
 * download calls, or they read stale or null fields.
 */
package com.brilalix.com.webbridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.constants.PermissionConfig;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.widget.pdfviewer.PDFView;
import com.brilalix.com.widget.pdfviewer.listener.OnErrorListener;
import com.brilalix.com.widget.pdfviewer.listener.OnPageErrorListener;
import com.brilalix.com.widget.pdfviewer.view.PdfLoadingView;
import com.brilalix.com.widget.pdfviewer.util.FitPolicy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OpenPdfPresenter extends BridgeBase {
    private static final int SPACING = 8;
    private static final int FIRST_PAGE = 0;
    private static final int MAX_ZOOM = 20;
    private static final int TEXT_SIZE = 12;
    private String fileName;
    private String url;
    private String canDownload;
    private String alertMsg;
    private String defaultErrorMsg;

    private byte[] pdfBytes;
    /**
     * A single shared instance, so render and the download calls see the fields written by the
     * most recent openPdf call.
     */
    private static OpenPdfPresenter instance;

    /**
     * The first null check skips the lock once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static OpenPdfPresenter getInstance() {
        if (instance == null) {
            synchronized (OpenPdfPresenter.class) {
                if (instance == null) {
                    instance = new OpenPdfPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * The "openPdfFile" result is sent to the page before the data is parsed. A missing "title"
     * throws at its length check, and that or any other exception is caught silently, so nothing
     * opens.
     */
    public void openPdf(final Context context, final WebView webView, String data) {
        try {
            sendResult(webView, "openPdfFile", data, "", "");
            String pdfUrl = JSON.parseObject(data).getString("pdfUrl");
            String title = JSON.parseObject(data).getString("title");
            String content = JSON.parseObject(data).getString("content");
            String isFullScreen = JSON.parseObject(data).getString("isFullScreen");
            canDownload = JSON.parseObject(data).getString("canDownload");
            alertMsg = JSON.parseObject(data).getString("alertMsg");
            defaultErrorMsg = JSON.parseObject(data).getString("defaultErrorMsg");
            // Titles are cut to 50 characters, so a 70-character title keeps its first 50. The
            // result becomes fileName, which getFileName uses when the URL does not end in ".pdf".
            if (title.length() > 50) {
                title = title.substring(0, 50);
            }
            this.fileName = title;
            this.url = pdfUrl;

            // Any value other than exactly "0", including a missing one, selects the full-screen
            // fragment. Any overlay showing on the current fragment is dismissed first.
            if (!"0".equals(isFullScreen)) {
                if (((MainActivity)context).getCurrentFragment().isShowingOverlay()) {
                    ((MainActivity)context).dismissOverlay();
                }
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("url", buildUrl(pdfUrl, content));
                // isGet is true only when a direct pdfUrl was given. A URL built from content
                // passes false.
                bundle.putBoolean("isGet", !TextUtils.isEmpty(pdfUrl));
                ((MainActivity)context).showFragment("PDFVIEWER", bundle);
            } else {
                DialogUtils.showPdfDialog(context, title,  buildUrl(pdfUrl, content),  !TextUtils.isEmpty(pdfUrl));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * pdfUrl wins when it is non-empty. Otherwise content is appended to the fixed https base, so
     * "/doc?id=1" gives that base followed by "/doc?id=1". When both are empty the result is "".
     */
    private String buildUrl(String pdfUrl, String content) {
        if (!TextUtils.isEmpty(pdfUrl)) {
            return pdfUrl;
        }
        if (!TextUtils.isEmpty(content)) {
            return "https://m.bank.example" + content;
        }
        return "";
    }

    /**
     * Nothing happens when pdfView is null. Load and page errors are only logged, so a failed
     * document leaves the view without any message to the user.
     */
    public void loadPdf(final Context context, final PDFView pdfView, final byte[] pdfBytes) {
        PdfLoadingView loadingView = new PdfLoadingView(context);
        loadingView.setTextSize(TEXT_SIZE);
        loadingView.setTextColor(ContextCompat.getColor(context, R.color.mainText));
        if (pdfView != null) {
            pdfView.fromBytes(pdfBytes)
                    .defaultPage(FIRST_PAGE)
                    .enableAntialiasing(true)
                    .loadingView(loadingView)
                    .spacing(SPACING)
                    .pageFitPolicy(FitPolicy.BOTH)
                    .autoSpacing(false)
                    .pageFling(false)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            Logger.debug("OpenPdfViewerPresenter", "onError:" + t.getMessage());
                        }
                    })
                    .onPageError(new OnPageErrorListener() {
                        @Override
                        public void onPageError(int page, Throwable t) {
                            Logger.debug("OpenPdfViewerPresenter", "onPageError:" + t.getMessage());
                        }
                    })
                    .load();
            // The zoom limit and background are set after load() is called on the configured
            // builder.
            pdfView.setMaxZoom(MAX_ZOOM);
            pdfView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray));
        }
    }

    /**
     * With no alertMsg the file is written at once. Otherwise the write runs only from the confirm
     * button, and cancel passes a null callback.
     */
    public void downloadPdf(final Context context, final byte[] pdfBytes) {
        if (TextUtils.isEmpty(alertMsg)) {
            writeFile(context, getFileName(), pdfBytes);
        } else {
            DialogUtils.showTwoButtonDialog(context, alertMsg,
                    LanguageUtil.getLocalizedString(context, R.string.confirm),
                    LanguageUtil.getLocalizedString(context, R.string.btn_cancel),
                    new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            writeFile(context, getFileName(), pdfBytes);
                        }
                    }, null).show();
        }

    }

    /**
     * The download button is shown only when canDownload is exactly "true". Its click listener is
     * attached either way, and requestDownload itself does nothing without stored bytes.
     */
    private void showPdf(final Context context, View view, final byte[] pdfBytes) {
        PDFView pdfView = view.findViewById(R.id.pdfView);
        FrameLayout flDownload = view.findViewById(R.id.flDownload);
        pdfView.setVisibility(View.VISIBLE);
        if ("true".equals(canDownload)) {
            flDownload.setVisibility(View.VISIBLE);
        }
        flDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDownload((MainActivity)context);
            }
        });
        loadPdf(context, pdfView, pdfBytes);
    }

    public void setPdfBytes(byte[] pdfBytes) {
        this.pdfBytes = pdfBytes;
    }

    public String getCanDownload() {
        return canDownload;
    }

    public String getDefaultErrorMsg() {
        return defaultErrorMsg;
    }

    /**
     * The stored bytes are cleared first, so a document from an earlier render cannot be
     * downloaded after a failed load. errorMsg takes precedence over data. With neither present,
     * defaultErrorMsg from openPdf is shown. hideLoading runs even when the bundle is null.
     */
    public void render(final Context context, Bundle bundle, View view) {
        setPdfBytes(null);
        if (bundle != null) {
            String errorMsg = bundle.getString("errorMsg");
            byte[] pdfBytes = bundle.getByteArray("data");
            LinearLayout llError = view.findViewById(R.id.llError);
            TextView tvErrorMsg = view.findViewById(R.id.tvErrorMsg);

            if (!TextUtils.isEmpty(errorMsg)) {
                llError.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(errorMsg);
            } else if (pdfBytes != null) {
                setPdfBytes(pdfBytes);
                showPdf(context, view, pdfBytes);
            } else {
                llError.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(defaultErrorMsg);
            }
        }

        ((MainActivity)context).hideLoading();
    }

    private byte[] getPdfBytes() {
        return pdfBytes;
    }

    /**
     * A URL ending in ".pdf" takes priority: its last path segment, so ".../docs/a.pdf" gives
     * "a.pdf".
     */
    private String getFileName() {
        if (!TextUtils.isEmpty(url) && url.endsWith(".pdf")) {
            return url.substring(url.lastIndexOf("/") + 1);
        }

        // With no usable URL name, an empty title gives a name from the current time as
        // yyyyMMddHHmmssSSS, which is 17 digits, plus ".pdf". The title "Report" gives
        // "Report.pdf".
        if (TextUtils.isEmpty(fileName)) {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".pdf";
        } else if (!fileName.endsWith(".pdf")) {
            return fileName + ".pdf";
        }
        return fileName;
    }

    public void download(Context context) {
        downloadPdf(context, getPdfBytes());
    }

    /**
     * Returns without action when no bytes are stored. Without write permission it asks for it,
     * passing the activity as the permission callback, and does not download in this call.
     */
    public void requestDownload(MainActivity activity) {
        if (getPdfBytes() != null) {
            if (PermissionUtils.isGranted(activity, Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                download(activity);
            } else {
                PermissionHelper.requestPermission(activity, Permissions.WRITE_EXTERNAL_STORAGE, PermissionConfig.REQUEST_WRITE_EXTERNAL_STORAGE, activity);
            }
        }
    }

    /**
     * Shows the loading indicator and copies the bytes into a new unique file in the public
     * Downloads folder. The finally block always closes the streams and hides the loading
     * indicator.
     */
    private void writeFile(Context context, String fileName, byte[] pdfByte) {
        final int BUFFER_SIZE = 1024;
        MainActivity activity = (MainActivity) context;
        activity.showLoading();
        String filePath = null;
        boolean success = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            // Replace characters that are not allowed in file names
            fileName = fileName.replaceAll("[\\s\\\\/:\\*\\?\\\"<>\\|]", " ");
            File file = FileUtil.createUniqueFile(fileName, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            // Returning inside try still runs finally, so loading is hidden and no success dialog
            // appears.
            if (file == null) {
                return;
            }
            byte[] buff = new byte[BUFFER_SIZE];
            filePath = file.getAbsolutePath();
            os = new FileOutputStream(file);
            is = new ByteArrayInputStream(pdfByte);
            int length;
            // Copies in chunks of up to 1024 bytes until read returns -1.
            while ((length = is.read(buff)) != -1) {
                os.write(buff, 0, length);
            }
            success = true;
        } catch (IOException ex) {
            Logger.error(FileUtil.class.getSimpleName(), Log.getStackTraceString(ex));
        } finally {
            {
                try {
                    if (os != null) {
                        os.close();
                    }

                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ex) {
                    Logger.error(FileUtil.class.getSimpleName(), Log.getStackTraceString(ex));
                }
            }
            ((MainActivity) context).hideLoading();
            // The success dialog shows only when the whole copy finished. An IOException is just
            // logged, and the full file path is appended to the localized message.
            if (success) {
                DialogUtils.showMessageDialog(context, LanguageUtil.getLocalizedString(context, R.string.save_pdf_success) + filePath,
                        LanguageUtil.getLocalizedString(context, R.string.common_affirm), null).show();
            }
        }
    }

}
