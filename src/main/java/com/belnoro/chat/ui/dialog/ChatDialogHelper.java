/*
 * Gathers the chat screen's UI entry points behind one shared instance: dialogs for ending or
 * leaving a session, launchers for the image, audio and camera pickers, and viewers for full
 * images, documents, audio and web links. Each method builds an Intent or dialog from its
 * arguments and hands it to the given Activity or Context, so callers need a live one.
 * showEndSessionDialog also changes global chat state through GlobalManager and ChatConstant
 * before its dialog appears. Dialog methods return the AlertDialog so callers can close it later
 * with dismissDialog.
 */
package com.belnoro.chat.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.R;
import com.belnoro.chat.enity.FullImageInfo;
import com.belnoro.chat.filepicker.FilePickerBuilder;
import com.belnoro.chat.ui.activity.CameraActivity;
import com.belnoro.chat.ui.activity.CommonDialogActivity;
import com.belnoro.chat.ui.activity.FullImageActivity;
import com.belnoro.chat.ui.activity.LinkWebActivity;
import com.belnoro.chat.ui.activity.PlayerActivity;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import okhttp3.HttpUrl;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;

import java.io.File;
import java.util.ArrayList;

public class ChatDialogHelper {
    private static ChatDialogHelper instance;

    private static final String[] AUDIO_EXTENSIONS = new String[] { ".mp3" };

    private static Object lock = new Object();

    private ChatDialogHelper() {

    }

    /**
     * Lazily creates the single instance; every call takes the lock, so concurrent first calls
     * cannot create two.
     */
    public static ChatDialogHelper getInstance() {
        synchronized (lock){
            if (instance == null) {
                instance = new ChatDialogHelper();
            }
            return instance;
        }

    }

    /**
     * Callback for the finish button of the end-session dialog.
     */
    public interface SessionEndListener{
        void onEndSession();
    }

    /**
     * onFinish and onCancel map to the finish and cancel buttons of the back-session dialog;
     * neither button dismisses the dialog by itself.
     */
    public interface  BackSessionListener{
        void onFinish();
        void onCancel();
    }

    private String getMimeType(File file) {
        String mimeType = "*/*";
        String fileName = file.getName();
        //获取后缀名前的分隔符"."在fileName中的位置。
        int dotIndex = fileName.lastIndexOf(".");
        if(dotIndex < 0){
            return mimeType;
        }
        /* 获取文件的后缀名 */
        String end = fileName.substring(dotIndex,fileName.length()).toLowerCase();
        if(AppUtil.isEmpty(end)){
            return mimeType;
        }
        //在MIME和文件类型的匹配表中找到对应的MIME类型。
        for(int i = 0; i < Constant.MIME_MapTable.length; i++){
            if(end.equals(Constant.MIME_MapTable[i][0])){
                mimeType = Constant.MIME_MapTable[i][1];
            }
        }
        return mimeType;
    }

    /**
     * Ends the session before showing anything: it finishes the chat, resets the ChatConstant
     * session flags and disconnects. The dialog cannot be cancelled by back or outside touch, and
     * the finish handler only calls the listener, so the caller must close the returned dialog,
     * for example with dismissDialog.
     */
    public AlertDialog showEndSessionDialog(final Activity activity, final SessionEndListener listener){

        GlobalManager.getInstance().finishChat(null);
        ChatConstant.SESSION_STATUS = "normal";
        ChatConstant.isFirstInChat = true;
        ChatConstant.HAD_SESSION_PREVIOUS = false;
        GlobalManager.getInstance().disConnect();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.chat_end_session_dialog_layout, null);
        builder.setView(view);
        builder.setCancelable(false);
        TextView finishTv = (TextView) view.findViewById(R.id.chat_back_session_finish_tv);
        finishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtil.checkNull(listener)){
                    listener.onEndSession();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Title text comes from resId and hint text from id; both go to setText(int), so they must be
     * string resource ids. The builder keeps its default cancelable setting, so back or an outside
     * touch closes the dialog without calling either listener method.
     */
    public AlertDialog showBackSessionDialog(Context context, final BackSessionListener listener, int id, int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.chat_back_session_hint_dialog, null);
        TextView cancelTv = (TextView) view.findViewById(R.id.chat_back_session_cancel_tv);
        TextView finishTv = (TextView) view.findViewById(R.id.chat_back_session_finish_tv);
        TextView hintTv = (TextView) view.findViewById(R.id.chat_back_session_title_tv);
        TextView title = (TextView) view.findViewById(R.id.chat_dialog_title);
        title.setText(resId);
        finishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtil.checkNull(listener)){
                    listener.onFinish();
                }
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtil.checkNull(listener)){
                    listener.onCancel();
                }
            }
        });

        builder.setView(view);
        AlertDialog dialog = builder.create();
        hintTv.setText(id);
        dialog.show();
        return dialog;
    }


    /**
     * Photo picker with up to five images, nothing preselected, videos hidden, GIFs shown and a
     * camera option.
     */
    public void openImagePicker(Activity activity) {
        ArrayList<String> docPaths = new ArrayList<>();
        FilePickerBuilder
                .create()
                .setMaxCount(5)
                .setSelectedPhotos(docPaths)
                .setTheme(R.style.LibAppTheme)
                .enableVideoPicker(false)
                .setAllowCamera(true)
                .showGifs(true)
                .pickPhotos(activity, 233);
    }

    /**
     * Passes the message content as the image URL plus the list position; the viewer fades in
     * while the current screen has no exit animation.
     */
    public void openFullImage(Activity activity,ChatMessage imgMessage, int position) {
        FullImageInfo fullImageInfo = new FullImageInfo();
        fullImageInfo.setImageUrl(imgMessage.getContent());
        Intent intent = new Intent(activity, FullImageActivity.class);

        intent.putExtra("fullImageInfo", fullImageInfo);
        intent.putExtra("position", position);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.chat_alpha_in, 0);
    }

    public void openDocument(Activity activity, String path) {
        File file = new File(path);
        if (!file.exists()) {
            Logger.getInstance().error(ChatDialogHelper.class, "goPreviewDoc2 fail because of file is not exist!");
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String mimeType = getMimeType(file);
        Uri uri;
        // From Android N on, the authority "<package name>.provider" must match the FileProvider
        // this app declares, and the receiving app is granted read and write access; earlier
        // versions use a plain file URI.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            String pkg = activity.getPackageName();
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // file URIs must go through the app's FileProvider from Android N on
            uri = FileProvider.getUriForFile(activity, String.format("%s.provider", pkg), file);
        }else {
            uri = Uri.fromFile(file);
        }
        if (AppUtil.checkNull(uri)) {
            return;
        }
        intent.setDataAndType(uri, mimeType);

        // no app can open this type: show the hint dialog instead
        if (AppUtil.checkNull(activity.getPackageManager().resolveActivity(intent, 131072))) {
            JSONObject json = new JSONObject();
            json.put("type", 2);
            CommonDialogActivity.start(json.toJSONString(), activity);
            return;
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.chat_alpha_in, 0);
    }

    /**
     * Opens the chat web page with user and session details as query parameters. HttpUrl.parse
     * returns null for an invalid URL, so ChatUtil.getAspirationsUrl() must give a valid http or
     * https URL, and App.mUser must be set.
     */
    public void openChatLink(Context context){
        Intent intent = new Intent(context, LinkWebActivity.class);
        HttpUrl.Builder builder = HttpUrl.parse(ChatUtil.getAspirationsUrl()).newBuilder();
        // language becomes "S" when AppUtil.isSimple() holds, otherwise "E" for English and "C"
        // for anything else.
        String language = AppUtil.isEnglish() ? "E" : "C";
        builder.addQueryParameter("language", AppUtil.isSimple() ? "S" : language);
        // isLogin is the text "true" only when loginStatus equals "login".
        builder.addQueryParameter("isLogin", String.valueOf(AppUtil.isEqual(App.mUser.loginStatus, "login")));
        builder.addQueryParameter("h5", "false");
        builder.addQueryParameter("channel", "appchat");
        builder.addQueryParameter("cinNo", App.mUser.its);
        builder.addQueryParameter("functionId", App.mUser.functionId);
        builder.addQueryParameter("sessionId", ChatConstant.ROOM_ID);
        builder.addQueryParameter("cusName", App.mUser.userName);
        builder.addQueryParameter("agentId", AppUtil.getAgents());
        intent.putExtra("link", builder.build().toString());
        context.startActivity(intent);

    }

    /**
     * Passes the link unchanged under the same "link" extra key that openChatLink uses.
     */
    public void openLink(Context context, String link){
        Intent intent = new Intent(context, LinkWebActivity.class);
        intent.putExtra("link", link);
        context.startActivity(intent);
    }

    /**
     * Null-tolerant close for dialogs returned by the show methods.
     */
    public void dismissDialog(AlertDialog dialog){
        if(!AppUtil.checkNull(dialog)){
            dialog.dismiss();
        }

    }

    /**
     * Single-file picker limited to AUDIO_EXTENSIONS, shown with the MP3 icon and nothing
     * preselected.
     */
    public void openAudioPicker(Activity activity){
        FilePickerBuilder
                .create()
                .setMaxCount(1)
                .setSelectedPhotos(new ArrayList<String>())
                .setTheme(R.style.LibAppTheme)
                .addFileType("MP3", AUDIO_EXTENSIONS, R.drawable.chat_filepicker_icon_file_mp3)
                .pickFiles(activity, 234);
    }

    /**
     * Hands the message content and its list position to PlayerActivity, with an empty string as
     * the third argument.
     */
    public void playAudio(Activity activity, ChatMessage message, int position) {
        PlayerActivity.start(activity, message.getContent(), "",position);
    }

    /**
     * Photo and video capture share CameraActivity and differ in the type extra and request code
     * (300 here, 400 for video), which the caller's onActivityResult receives. Only the photo
     * launch turns off transition animations.
     */
    public void openPhotoCamera(Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, CameraActivity.class);
        intent.putExtra("type", 257);
        activity.startActivityForResult(intent, 300);
        activity.overridePendingTransition(0, 0);
    }

    public void openVideoCamera(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, CameraActivity.class);
        intent.putExtra("type", 258);
        activity.startActivityForResult(intent, 400);
    }
}
