/*
 * Static helpers for WebViews: appending query parameters, applying one fixed settings profile,
 * routing tel, mailto and PDF links to other apps, answering page requests from locally cached
 * assets, and checking a URL's domain against the set held by NortaTo. interceptRequest serves a
 * file only when the stored cache flag is "Y", the URL's domain equals AppConstants.domainUrl, and
 * one of the stored MIME-type keys occurs in the URL. Versioned URLs are looked up first as a file
 * named by the MD5 of their path, then in the unpacked archive through openLocalZipFile. A null
 * result lets the WebView load the URL over the network.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.constants.WebCacheConfig;
import com.nortato.NortaTo;
import com.nortato.utils.BOCLFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class WebUtils {

    /**
     * Neither key nor value is encoded, and a '?' anywhere in url selects '&':
     * appendQueryParam("a?x=1", "y", "2") gives "a?x=1&y=2", and "a" gives "a?y=2".
     */
    public static String appendQueryParam(String url, String key, String value) {
        String param = key + "=" + value;
        if (url.indexOf("?")>=0){
            url += "&";
        }else{
            url += "?";
        }
        return url + param;
    }



    public static void configureWebView(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setGeolocationEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setTextZoom(100);
        webSettings.setAppCacheEnabled(false);// 不允许web加载offline资源文件
        // Together with clearCache below, this keeps the WebView's own cache out of use.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Both sides are literals and "prod" equals neither, so remote debugging is not switched
        // on here.
        if("prod".equals("dev") || "prod".equals("sit")){
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.clearCache(true);

        // A null activity skips the layer change; otherwise a software layer is set when the
        // application reports hardware acceleration as supported.
        if (activity != null) {
            if (((BaseApplication)activity.getApplication()).isHardwareAccelerationSupported()) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        enableThirdPartyCookies(webView);

    }

    public static void allowUniversalAccessFromFileUrls(WebSettings webSettings) {
        // API 16 and up calls the setter directly; older versions look it up by reflection and
        // only log if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        } else {
            try {
                Method method = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webSettings, true);
                }
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Logger.error(WebUtils.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
    }


    public static void enableThirdPartyCookies(WebView webView) {
        // Below API 21 nothing is changed, and any exception from CookieManager is logged, not
        // thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            } catch (Exception e) {
                Logger.error(WebUtils.class.getSimpleName(), Log.getStackTraceString(e));
            }
        }
    }

    public static final String TEL_SCHEME = "tel:";
    public static final String MAILTO_SCHEME = "mailto:";

    /**
     * Use intent to open external web security intercept.
     *
     * @param activity
     * @param url
     * @return true: intercept url load; false: OW inside
     */
    public static boolean openExternalLink(final Activity activity, final String url) {
        if (url.startsWith(TEL_SCHEME)) {
            PhoneUtil.makePhoneCallOrView(activity, url);
            return true;
        } else if (url.startsWith(MAILTO_SCHEME)) {
            //To mail
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                MailTo mt = null;
                try {
                    // A parse failure only loses the body; the compose intent is still started
                    // with the raw mailto URI.
                    mt = MailTo.parse(url);
                } catch (ParseException e) {
                    Logger.error("isOpenExternalApp", Log.getStackTraceString(e));
                }
                if (mt != null && mt.getBody() != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                }

                // If no app accepts the intent, startActivity throws and the not-found dialog is
                // shown; true is returned either way.
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.error("isOpenExternalApp", Log.getStackTraceString(e));
                ShareUtil.showAppNotFoundDialog(activity);
            }
            return true;
        }else if (url.toLowerCase().endsWith(PDF_EXTENSION)) {

            DialogUtils.showTwoButtonDialog(activity, LanguageUtil.getLocalizedString(activity, R.string.open_in_a_new_browser_question_no_title),
                    LanguageUtil.getLocalizedString(activity, R.string.common_affirm),
                    LanguageUtil.getLocalizedString(activity, R.string.common_cancel), new DialogUtils.ClickCallback() {

                        @Override
                        public void invoke() {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Logger.error("isOpenExternalApp", Log.getStackTraceString(e));
                                ShareUtil.showAppNotFoundDialog(activity);
                            }
                        }
                    }, null).show();
            // Returns true as soon as the dialog is shown, before the user answers, so the WebView
            // never loads the PDF; only the confirm button opens it with ACTION_VIEW.
            return true;
        }

        return false;
    }

    public static final String PDF_EXTENSION = ".pdf";

    public static boolean isHttpUrl(String url) {
        // Locale.ENGLISH keeps lowercasing independent of the device locale; https URLs return
        // false.
        return url != null && url.toLowerCase(Locale.ENGLISH).startsWith("http://");
    }

    public static WebResourceResponse interceptRequest(String url) {

        try {

            String[] mimeTypeKeys = SharedPreferencesUtil.getObject("mime_type.key", String[].class);
            String cacheFlag = SharedPreferencesUtil.getObject("cache_flag.key", String.class);

            URL requestURL = new URL(url);

            String fileType = url.substring(url.lastIndexOf(".") + 1);// webClient_20181023.js?v=xxx
            fileType = fileType.split("\\?v=")[0];
            // Starts at the last occurrence of the URL's path and keeps the query, so the example
            // gives /js/app.js?v=12.
            String requestPath = url.substring(url.lastIndexOf(requestURL.getPath()));

            WebResourceResponse webResourceResponse = null;

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mime = mimeTypeMap.getMimeTypeFromExtension(fileType);

            FileInputStream fileInputStream = null;
            String domain = BOCLFUtils.getDomainFromValidUrl(url);


            if ("Y".equalsIgnoreCase(cacheFlag) && AppConstants.domainUrl.equals(domain)) {

                for (String mimeTypeKey : mimeTypeKeys) {
                    if (url.contains(mimeTypeKey)) {
                        if (url.contains("?v=")) {
                            // Hashed before the leading slash is removed, so the cache file name
                            // is the MD5 of /js/app.js?v=12, while the archive lookups below use
                            // js/app.js?v=12.
                            String fileName = Md5Utils.md5Hex(requestPath);
                            if (requestPath.startsWith("/")) {
                                requestPath = requestPath.substring(1);
                            }
                            File singleFile = new File(WebCacheConfig.SINGLE_FILE_DIR, fileName);
                            if (singleFile.exists()) {
                                // An empty cached file is deleted and counts as a miss.
                                if (singleFile.length() < 1) {
                                    //delete empty file
                                    singleFile.delete();
                                    Logger.debug(WebUtils.class.getSimpleName(), "getWebResourceResponse local singleFile failed(delete empty file): url->" + requestPath
                                            + "; fileName->" + singleFile.getName());
                                } else {
                                    fileInputStream = new FileInputStream(singleFile);
                                    Logger.debug(WebUtils.class.getSimpleName(), "getWebResourceResponse local singleFile success: url->" + requestPath
                                            + "; fileName->" + singleFile.getName());
                                }
                            }

                            if (fileInputStream == null) {
                                String cachedFileName = WebCacheConfig.consumeCachedFileName();
                                // Falls back to the archive only when the version after v= equals
                                // the cached name; for js/app.js?v=12 that version is 12, and the
                                // archive path is js/app.js once the trailing ? is cut off.
                                if (cachedFileName.equals(requestPath.split("v=")[1])) {
                                    String zipPath = requestPath.split("v=")[0];
                                    zipPath = zipPath.substring(0, zipPath.length() - 1);
                                    fileInputStream = openLocalZipFile(zipPath);
                                }
                            }
                        } else {
                            fileInputStream = openLocalZipFile(requestPath);
                        }
                        // The first key that yields a stream ends the loop; a matching key with no
                        // file lets later keys try again.
                        if (fileInputStream != null) {
                            break;
                        }
                    }
                }
            }

            if (fileInputStream != null) {
                // The charset utf-8 is given for every file type, and the open stream is handed to
                // the WebView with the response.
                webResourceResponse = new WebResourceResponse(mime, "utf-8", fileInputStream);
            }
            return webResourceResponse;

        } catch (Exception e) {
            // Any exception, such as a malformed URL, is logged and null is returned, so the
            // request proceeds normally.
            Logger.error(WebUtils.class.getSimpleName(), Log.getStackTraceString(e));
        }


        return null;
    }

    public static FileInputStream openLocalZipFile(String requestPath) throws FileNotFoundException {
        FileInputStream fileInputStream = null;
        File tempFile = new File(WebCacheConfig.ZIP_DIR, "temp.tar.gz");
        // If temp.tar.gz is present, it is deleted, FileUtil.deleteDirectory is called on the
        // archive directory, and null is returned.
        if (tempFile.exists()) {
            tempFile.delete();
            FileUtil.deleteDirectory(WebCacheConfig.ZIP_DIR);
        } else {
            // ZIP_DIR is joined to the cached name by plain concatenation, and then
            // /MBK_WEB/WebContent is appended.
            File webContentDir = new File(WebCacheConfig.ZIP_DIR + WebCacheConfig.consumeCachedFileName() + "/MBK_WEB/WebContent");
            File zipFile = new File(webContentDir, requestPath);
            // The containment check runs before the existence check, so a path such as ../../x
            // that resolves outside WebContent is never opened.
            if (isInsideDirectory(webContentDir, zipFile) && zipFile.exists()) {
                if (zipFile.length() < 1) {
                    //delete empty file
                    zipFile.delete();
                    Logger.debug(WebUtils.class.getSimpleName(), "getWebResourceResponse local zipFile failed(delete empty file): url->" + requestPath);
                } else {
                    fileInputStream = new FileInputStream(zipFile);
                    Logger.debug(WebUtils.class.getSimpleName(), "getWebResourceResponse local zipFile success: url->" + requestPath);
                }
            }
        }
        return fileInputStream;
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links; the appended separator keeps a
            // sibling such as WebContent2 from matching and excludes the base directory itself.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void allowMixedContent(WebSettings webSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// API 21 设置用户允许加载混合内容 Https 和http内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    public static boolean isCheckedDomain(String url) {
        HashSet<String> domains = NortaTo.getInstance().getCheckedDomains();

        String targetDomain = BOCLFUtils.getDomainFromValidUrl(url);
        // An empty domain or a null or empty set gives false; otherwise the match must be exact,
        // so sub.h.com does not match h.com.
        if (TextUtils.isEmpty(targetDomain) || domains == null || domains.size() <= 0) {
            return false;
        }
        Iterator<String> it = domains.iterator();
        while (it.hasNext()) {
            String domain = it.next();
            if (targetDomain.equals(domain)) {
                return true;
            }
        }
        return false;
    }
}
