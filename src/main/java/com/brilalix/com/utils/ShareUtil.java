/*
 * Sends text and images from the app to other installed apps through Android share intents and the
 * WeChat open SDK, and shows a localized dialog when no target app can take them. shareByType is
 * the main image entry point: it builds a file Uri for an image in the app storage folder, checks
 * the target package with isAppInstalled, and then hands off to one per-app sender. Every path
 * that fails to start an app ends in showAppNotFoundDialog, which posts to the main looper. The
 * WeChat senders build a SendMessageToWX request and need an IWXAPI from the caller.
 */
package com.brilalix.com.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareUtil {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Builds the unique transaction string for a WeChat request: "img" becomes "img" followed by
     * the current millisecond count, and a null prefix gives just the digits.
     */
    private static String appendTimestamp(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return prefix + System.currentTimeMillis();
        }
    }

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND with share_content as a map
     * holding "label", "icon", "resolve" and "intent", optionally cut down to the entries named in
     * shareApps.
     */
    public static List<HashMap<String, Object>> getShareTargets(Context mContext, String[] shareApps, String share_content) {
        List<HashMap<String, Object>> targets = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, share_content);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager mPackageManager = mContext.getPackageManager();
        List<ResolveInfo> mResolves = mPackageManager.queryIntentActivities(intent, 0);
        targets.clear();
        for (int i = 0; i < mResolves.size(); i++) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            ResolveInfo reInfo = mResolves.get(i);
            String label = reInfo.loadLabel(mPackageManager).toString();
            Drawable icon = reInfo.loadIcon(mPackageManager);
            // map is created empty just above, so here the label is used as loaded.
            if (map.containsKey(reInfo.activityInfo.applicationInfo.packageName)) {
                hashMap.put("label", map.get(reInfo.activityInfo.applicationInfo.packageName) + "——" + label);
            } else {
                hashMap.put("label", label);
            }
            hashMap.put("icon", icon);
            hashMap.put("resolve", mResolves.get(i));
            // All entries hold the same Intent instance. launchShareTargets copies it before
            // setting a component, so that instance stays unchanged.
            hashMap.put("intent", intent);
            // A null filter keeps every resolved activity. An empty array keeps none.
            if (shareApps == null) {
                targets.add(hashMap);
            } else {
                for (int j = 0; j < shareApps.length; j++) {
                    // Of the map values, only the label is a String, so a filter entry matches on
                    // the visible app label and not on the package name. A label listed twice in
                    // shareApps adds the same entry twice.
                    if (hashMap.containsValue(shareApps[j])) targets.add(hashMap);
                }
            }
        }
        return targets;
    }

    /**
     * Posts to a Handler on the main looper, so it can be called from any thread; the dialog is
     * built and shown later on the UI thread.
     */
    public static void showAppNotFoundDialog(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageDialog(context, LanguageUtil.getLocalizedString(context, R.string.not_found_app),
                        LanguageUtil.getLocalizedString(context, R.string.confirm), null).show();
            }
        });
    }

    /**
     * Sends the image Uri to the single package named by R.string.whatsapp_package_name with read
     * permission granted. If no activity starts, the error is logged and the not-found dialog is
     * shown.
     */
    public static void shareImageViaWhatsApp(Context context, Uri uri) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage(context.getString(R.string.whatsapp_package_name));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(shareIntent);
        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Shows a retry/cancel dialog; callback is wired to the retry button and cancel gets no
     * callback.
     */
    public static void showShareFailedDialog(final Context context, DialogUtils.ClickCallback callback) {
        DialogUtils.showTwoButtonDialog(
                context,
                LanguageUtil.getLocalizedString(context, R.string.cannot_be_shared),
                LanguageUtil.getLocalizedString(context, R.string.common_retry),
                LanguageUtil.getLocalizedString(context, R.string.common_cancel),
                callback, null)
                .show();
    }

    public static void openAppStorePage(Context context, String id) {
        if (!TextUtils.isEmpty(id)) {
            try {
                Uri uri = Uri.parse("market://details?id=" + id);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, LanguageUtil.getLocalizedString(context, R.string.noappstore), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First maps the share type to its package name, then checks that package and dispatches. For
     * SHARE_TYPE_FACEBOOK the second switch has no case, so nothing is sent even when the app is
     * installed.
     */
    public static void shareByType(Context context, String imageName, Bitmap imageBitmap, ShareType shareType) {
        String shareTypePackageName = "";
        switch (shareType) {
            case SHARE_TYPE_WHATSAPP:
                shareTypePackageName = ShareType.SHARE_TYPE_WHATSAPP.getShareType();
                break;
            case SHARE_TYPE_FACEBOOK:
                shareTypePackageName = ShareType.SHARE_TYPE_FACEBOOK.getShareType();
                break;
            case SHARE_TYPE_WECHAT:
                shareTypePackageName = ShareType.SHARE_TYPE_WECHAT.getShareType();
                break;
            case SHARE_TYPE_LINE:
                shareTypePackageName = ShareType.SHARE_TYPE_LINE.getShareType();
                break;
            case SHARE_TYPE_EMAIL:
                shareTypePackageName = "";
                break;
        }
        // The Uri points at imageName inside the app storage folder, so the file must already be
        // written there. The WeChat path ignores this Uri and sends imageBitmap and the file path
        // instead.
        Uri uri = ImageSelector.getFileUri(context, FileUtil.getAppStoragePath() + File.separator + imageName);
        // Email sets an empty package name and skips the install check, since any mail app may
        // take it.
        if (ShareType.SHARE_TYPE_EMAIL == shareType || isAppInstalled(context, shareTypePackageName)) {
            switch (shareType) {
                case SHARE_TYPE_WHATSAPP:
                    shareImageViaWhatsApp(context, uri);
                    break;
                case SHARE_TYPE_WECHAT:
                    // For WeChat the context must be a BaseActivity; any other context throws
                    // ClassCastException here.
                    shareImageFileToWeChat(imageBitmap, imageName, ((BaseActivity) context).getWxApi());
                    break;
                case SHARE_TYPE_LINE:
                    shareImageViaLine(context, uri);
                    break;
                case SHARE_TYPE_EMAIL:
                    shareImageViaEmail(context, uri);
                    break;
            }
        } else {
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Lets the user pick any plain-text receiver through a titled chooser, passing the subject and
     * body as extras.
     */
    public static void shareTextChooser(Context context, String shareTitle, String emailSubject, String emailBody) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            context.startActivity(Intent.createChooser(shareIntent, shareTitle));
        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Builds one explicit plain-text intent per activity that matches, keeps those whose label is
     * in allowedPkgs, and shows them in one chooser. All failures end silently, with no dialog or
     * log.
     */
    public static void shareTextToApps(Context context, String share_title, String emailSubject, String emailBody, String[] allowedPkgs) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> resInfoList = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!resInfoList.isEmpty()) {
                List<Intent> targetedShareIntents = new ArrayList<>();

                for (ResolveInfo resInfo : resInfoList) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    ActivityInfo activityInfo = resInfo.activityInfo;
                    intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.setPackage(activityInfo.packageName);
                    intent.setClassName(activityInfo.packageName, resInfo.activityInfo.name);
                    PackageManager mPackageManager = context.getPackageManager();
                    String label = resInfo.loadLabel(mPackageManager).toString();
                    // Matching is on the loaded label, so allowedPkgs must hold display labels as
                    // they appear on the device. A null array throws here, and the outer catch
                    // swallows it.
                    for (String pkg : allowedPkgs) {
                        if (label.equals(pkg))
                            targetedShareIntents.add(intent);
                    }
                }

                // The first kept intent becomes the chooser's main target. When no label matched,
                // remove(0) throws IndexOutOfBoundsException and the outer catch ends the call
                // without any message.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), share_title);
                if (chooserIntent == null) {
                    return;
                }
                // The other kept intents are added as extra entries at the top of the same
                // chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                try {
                    context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException ane) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts every matching activity directly, one startActivity per target, without a chooser, so
     * two matches open two apps in turn.
     */
    public static void launchShareTargets(Context context, String[] allowAppPackages, String share_title, String share_content) {
        List<HashMap<String, Object>> shareTargets = getShareTargets(context, allowAppPackages, share_content);
        // The not-found dialog appears only when no target matched and share_title is non-null. A
        // null title with no match does nothing.
        if (shareTargets.size() == 0 && share_title != null) {
            try {
                showAppNotFoundDialog(context);
            } catch (Exception e) {
                Toast.makeText(context, LanguageUtil.getLocalizedString(context, R.string.noappstore), Toast.LENGTH_SHORT).show();
            }
        }
        for (int i = 0; i < shareTargets.size(); i++) {
            ResolveInfo info = (ResolveInfo) shareTargets.get(i).get("resolve");
            ActivityInfo activityInfo = info.activityInfo;
            // Copies the shared intent so that setComponent does not change the instance the other
            // entries point to.
            Intent intent = new Intent((Intent) shareTargets.get(i).get("intent"));
            intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
            // Not wrapped in a try, so a failing start throws to the caller and the targets after
            // it are skipped.
            context.startActivity(intent);
        }
    }

    /**
     * Sends an in-memory bitmap to a WeChat chat. The full bitmap is the message body and a
     * compressed PNG copy is the thumbnail.
     */
    public static void shareBitmapToWeChat(Bitmap bitmap, IWXAPI wxapi) {
        try {
            WXImageObject imageObject = new WXImageObject(bitmap);
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = imageObject;
            // Compresses toward the 32768-byte limit passed to compressBitmapWithLimit and encodes
            // the result as PNG bytes for thumbData.
            byte[] imageBytes = FileUtil.bitmapToPngBytes(AppUtils.getInstance().compressBitmapWithLimit(bitmap, 32768L), true);

            // The request is sent only when isValidPort accepts the thumbnail byte length;
            // otherwise a debug line is logged and the method returns without sending.
            boolean isPortValid = AppUtils.getInstance().isValidPort(imageBytes.length);
            if (isPortValid) {
                mediaMessage.thumbData = imageBytes;
            } else {
                Logger.debug(TAG, "wechat share fail.");
                return;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = appendTimestamp("img");
            req.message = mediaMessage;
            // WXSceneSession sends the message to a chat rather than to another WeChat scene.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxapi.sendReq(req);
        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as shareBitmapToWeChat, but the message body points at the image file by path, and
     * the bitmap only supplies the thumbnail. An empty name or a null bitmap sends nothing.
     */
    public static void shareImageFileToWeChat(Bitmap bitmap, String imageName, IWXAPI wxapi) {
        try {
            if (!TextUtils.isEmpty(imageName) && bitmap != null) {
                String filePath = FileUtil.getAppStoragePath() + File.separator + imageName;
                WXImageObject imageObject = new WXImageObject();
                // The path is built the same way as the Uri in shareByType, so it names the same
                // stored file.
                imageObject.setImagePath(filePath);
                Logger.debug(TAG, "filePath:" + filePath);
                WXMediaMessage mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;

                byte[] imageBytes = FileUtil.bitmapToPngBytes(AppUtils.getInstance().compressBitmapWithLimit(bitmap, 32768L), true);//32K
                boolean isPortValid = AppUtils.getInstance().isValidPort(imageBytes.length);
                if (isPortValid) {
                    mediaMessage.thumbData = imageBytes;
                } else {
                    Logger.debug(TAG, "wechat share fail.");
                    return;
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp("img");
                req.message = mediaMessage;
                req.scene = SendMessageToWX.Req.WXSceneSession;

                wxapi.sendReq(req);
            }


        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
        }
    }

    /**
     * Sends title as both the text and the description of a WeChat text message, after checking
     * that packageName has a launchable activity. A missing app or a failing send shows the
     * not-found dialog.
     */
    public static void shareTextToWeChat(Context context, String packageName, String title, IWXAPI wxapi) {
        if (isAppInstalled(context, packageName)) {
            try {
                WXTextObject textObj = new WXTextObject();
                textObj.text = title;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                msg.description = title;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = appendTimestamp("textshare");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;

                wxapi.sendReq(req);
            } catch (Exception e) {
                Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
                showAppNotFoundDialog(context);
            }
        } else {
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Targets one named WeChat activity directly with the image stream, wrapped in a chooser with
     * a localized title.
     */
    public static void shareImageToWeChat(Context context, Uri uri) {
        try {
            ComponentName comp = new ComponentName(context.getString(R.string.wechat_package_name),
                    "com.tencent.mm.ui.tools.ShareImgUI");
            Intent shareIntent = new Intent();
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            context.startActivity(Intent.createChooser(shareIntent, LanguageUtil.getLocalizedString(context, R.string.share_pic)));
        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Tries three ways in order: an explicit chat-select activity, then an alternative launch
     * activity in the same package, then a plain send restricted to the package. Only when all
     * three fail is the error logged and the dialog shown.
     */
    public static void shareImageViaLine(Context context, Uri uri) {
        try {
            ComponentName lineApp = new ComponentName(context.getString(R.string.line_package_name), "jp.naver.line.android.activity.selectchat.SelectChatActivity");
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            shareIntent.setComponent(lineApp);
            context.startActivity(shareIntent);
        } catch (Exception e) {
            try {
                // Reached only when the first explicit activity could not be started.
                ComponentName lineApp = new ComponentName(context.getString(R.string.line_package_name), "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
                final Intent shareIntent = new Intent();
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                shareIntent.setComponent(lineApp);
                context.startActivity(shareIntent);
            } catch (Exception ex) {
                try {
                    // Last attempt: lets the system pick any activity in the package that takes an
                    // image ACTION_SEND.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setPackage(context.getString(R.string.line_package_name));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    context.startActivity(shareIntent);
                } catch (Exception exception) {
                    Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(exception));
                    showAppNotFoundDialog(context);
                }
            }
        }
    }

    /**
     * True only when the package has a launch intent and that intent resolves to at least one
     * default activity, so an installed package with no launcher activity counts as not installed.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
        if (launchIntent == null) {
            return false;
        } else {
            List<ResolveInfo> apps = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return apps.isEmpty() ? false : true;
        }
    }

    public static void shareImageViaEmail(Context context, Uri uri) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            Intent mailSelector = new Intent(Intent.ACTION_SENDTO);
            mailSelector.setData(Uri.parse("mailto:"));
            // The ACTION_SENDTO mailto: selector limits resolution to apps that handle mail, while
            // the ACTION_SEND intent still carries the image stream.
            emailIntent.setSelector(mailSelector);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setType("image/*");
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Logger.error(ShareUtil.class.getSimpleName(), Log.getStackTraceString(e));
            showAppNotFoundDialog(context);
        }
    }

    /**
     * Asks PackageManager for the package info; a NameNotFoundException is logged and gives false.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        if (!TextUtils.isEmpty(packagename)) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            if (packageInfo == null) {
                return false;
            } else {
                return true;
            }
        } else {
            // An empty or null name counts as installed.
            return true;
        }
    }

    /**
     * Opens a chooser with an empty title for any image receiver; failures are only logged, with
     * no dialog.
     */
    public static void shareImage(final Context context, Uri uri) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            context.startActivity(Intent.createChooser(shareIntent, ""));
        } catch (Exception e) {
            Logger.error("ShareUtil", Log.getStackTraceString(e));
        }
    }
}
