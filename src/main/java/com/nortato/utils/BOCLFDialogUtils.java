/*
 * Shared dialog helper that builds and shows AndroidX AlertDialogs in three forms: a WebView
 * filling almost the whole screen, an inflated custom layout with one or two buttons, and plain
 * title/message dialogs. All callers share one instance from getInstance, so style, layout ids,
 * the full-screen flag and local HTML settings set by one caller affect every later dialog.
 * Setters must run before the matching show method: setCustomDialogView before
 * showMainDialogWithOne/Two, and setLocalHtml before the WebView dialogs. Every show method
 * creates the dialog, makes it non-cancelable, shows it and returns it, so callers can dismiss it.
 */
package com.nortato.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

public class BOCLFDialogUtils {

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static BOCLFDialogUtils instance;

    /**
     * Only read back through isCustomDialog; no show method here checks it.
     */
    private boolean customDialog = false;

    /**
     * Passed to AlertDialog.Builder by the WebView and custom-layout dialogs only; the default 0
     * lets the builder fall back to the context theme's alert dialog style.
     */
    private int styleId = 0;

    /**
     * Set together with the three view ids by setCustomDialogView; the inflated layout must
     * contain an AppCompatTextView at messageViewId and AppCompatButtons at buttonId and
     * thirdButtonId, or the casts or later calls in showMainDialogWith* fail.
     */
    private int layoutResId;

    private int messageViewId;

    private int buttonId;

    private int thirdButtonId;

    /**
     * Read only by the two custom-layout dialogs, which then make the status bar transparent and
     * lay content under it.
     */
    private boolean fullScreen = false;

    /**
     * localHtmlUrl is used by the one-button WebView dialog, and localHtmlName by the two-button
     * one.
     */
    public void setLocalHtml(String localHtmlUrl, String localHtmlName) {
        this.localHtmlUrl = localHtmlUrl;
        this.localHtmlName = localHtmlName;
    }

    private String localHtmlUrl;

    private String localHtmlName;

    public static BOCLFDialogUtils getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops a thread that waited on the lock from constructing a second instance.
        if (instance == null) {
            synchronized (BOCLFDialogUtils.class) {
                if (instance == null) {
                    instance = new BOCLFDialogUtils();
                }
            }
        }
        return instance;
    }

    public boolean isCustomDialog() {
        return customDialog;
    }

    /**
     * 获取屏幕高度
     */
    public int screenHeight(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException; the result is in
        // raw pixels.
        Activity activity = (Activity) context;
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public int screenWidth(Context context) {
        Activity activity = (Activity) context;
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public void setCustomDialog(boolean customDialog) {
        this.customDialog = customDialog;
    }

    /**
     * Stores the layout and view ids read by showMainDialogWithOne/Two; the context argument is
     * not stored.
     */
    public void setCustomDialogView(Context context, boolean customDialog, int layoutResId, int messageViewId, int buttonId, int thirdButtonId) {
        this.layoutResId = layoutResId;
        this.customDialog = customDialog;
        this.messageViewId = messageViewId;
        this.thirdButtonId = thirdButtonId;
        this.buttonId = buttonId;
    }

    /**
     * dialog设置全面屏
     * @param fullScreen
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * dialog样式设置
     * @param styleId
     */
    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public interface OnClickListener {
        void onClick();
    }

    /**
     * 带WebView的单按钮弹框
     *
     * @param context
     * @param message         提示消息
     * @param onClickListener 监听器
     */
    public AlertDialog showDialogOneBtnWithWebView(Context context, final String title, final String message, OnClickListener onClickListener) {
        // Uses the shared styleId; create() builds the dialog without showing it, so the view can
        // still be set below.
        final AlertDialog dialog = new AlertDialog.Builder(context, styleId).create();
        final WebView webView = new WebView(context);
        int width = screenWidth(context);
        // Height is 72 raw pixels less than the screen, not density-scaled; a 1080x1920 screen
        // gives a 1080x1848 web view.
        int height = screenHeight(context) - 72;
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(width, height);
        webView.setLayoutParams(webParams);
        linearLayout.addView(webView);

        BOCLFWebView boclfWebView = new BOCLFWebView(webView);
        boclfWebView.init().config();
        // The dialog is handed to BOCLFWebView before it is shown, together with localHtmlUrl and
        // the listener.
        boclfWebView.loadUrlWithOneBtn(dialog, localHtmlUrl, title, message, onClickListener);

        dialog.setView(linearLayout);
        // With cancel disabled, the back key cannot close it; only code that holds the dialog can.
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    /**
     * 带WebView的双按钮弹框
     *
     * @param context
     * @param message          提示消息
     */
    public AlertDialog showDialogTwoBtnWithWebView(Context context, final String title, final String message, final String content, OnClickListener negativeListener, OnClickListener positiveListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, styleId).create();
        final WebView webView = new WebView(context);
        int width = screenWidth(context);
        int height = screenHeight(context) - 72;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(width, height);
        webView.setLayoutParams(webParams);
        linearLayout.addView(webView);

        BOCLFWebView boclfWebView = new BOCLFWebView(webView);
        boclfWebView.init().config();
        // Loads localHtmlName, not localHtmlUrl, and passes positiveListener before
        // negativeListener, the reverse of this method's parameter order.
        boclfWebView.loadUrlWithTwoBtn(dialog, localHtmlName, title, message, content, positiveListener, negativeListener);

        dialog.setView(linearLayout);
        dialog.setCancelable(false);

        dialog.show();

        return dialog;
    }

    /**
     * 自定义弹框 + 1个按钮
     *
     * @param context
     * @param message
     * @param buttonText
     * @param onClickListener
     * @return
     */
    public AlertDialog showMainDialogWithOne(Context context, String title, final String message, final String buttonText, OnClickListener onClickListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, styleId).create();
        // Requires setCustomDialogView to have run; the ids stay 0 until then.
        View contentView = View.inflate(context, layoutResId, null);
        final AppCompatTextView messageView = (AppCompatTextView) contentView.findViewById(messageViewId);
        final AppCompatButton thirdButton = (AppCompatButton) contentView.findViewById(thirdButtonId);
        final AppCompatButton button = (AppCompatButton) contentView.findViewById(buttonId);


        // Copied to a final local so the anonymous click handler can capture it.
        final OnClickListener listener = onClickListener;
        messageView.setText(message);
        button.setText(buttonText);
        // The layout's second button is hidden with GONE, so it takes no space and the single
        // button keeps the layout.
        thirdButton.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so the listener sees it already
                // cancelled; a null listener just closes it.
                dialog.cancel();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });

        dialog.setView(contentView);
        dialog.setCancelable(false);

        // 全面屏bar 透明 显示
        if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            // These flags let the dialog's content extend under the now transparent status bar,
            // while the layout stays stable as system bars show or hide.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        dialog.show();

        return dialog;
    }

    /**
     * 自定义弹窗 + 2个按钮
     *
     * @param context
     * @param message
     * @param buttonText
     * @param onClickListener
     * @return
     */
    public AlertDialog showMainDialogWithTwo(Context context, String title, final String message, final String buttonText, final String thirdButtonText, OnClickListener onClickListener, OnClickListener thirdOnClickListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context, styleId).create();
        View contentView = View.inflate(context, layoutResId, null);
        final AppCompatTextView messageView = (AppCompatTextView) contentView.findViewById(messageViewId);
        // Here the third button stays visible and gets its own text and handler, unlike the
        // one-button form.
        final AppCompatButton thirdButton = (AppCompatButton) contentView.findViewById(thirdButtonId);
        final AppCompatButton button = (AppCompatButton) contentView.findViewById(buttonId);

        final OnClickListener listener = onClickListener;
        final OnClickListener listener2 = thirdOnClickListener;
        messageView.setText(message);
        button.setText(buttonText);
        thirdButton.setText(thirdButtonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });

        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either button cancels the dialog first and then calls only its own listener.
                dialog.cancel();
                if (listener2 != null) {
                    listener2.onClick();
                }
            }
        });

        dialog.setView(contentView);
        dialog.setCancelable(false);

        // 全面屏bar 透明 显示
        if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        dialog.show();
        return dialog;
    }


    /**
     * 单按钮提示dialog
     *
     * @param context
     * @param content   提示
     * @param posTitle
     * @param listener
     */
    public AlertDialog showWithOneBtn(Context context, String title, String content, String posTitle, DialogInterface.OnClickListener listener) {
        // Plain builder without styleId, so the context theme decides the look; the
        // title/message/button layout comes from AlertDialog itself.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(posTitle, listener)
                .create();
        // Both outside touches and the back key are ignored; the positive button, which closes the
        // dialog after calling listener, is the only way out for the user.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // getButton only returns the button after show() has built the dialog's views;
        // setAllCaps(false) keeps posTitle as written instead of the theme's upper case.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        return dialog;
    }

    /**
     * 双按钮弹窗
     *
     * @param context
     * @param title     标题
     * @param content   内容
     * @param posTitle  确认
     * @param negTitle  取消
     * @param posListen 确认buttion点击事件
     * @param negListen 取消buttion点击事件
     */
    public AlertDialog showWithTwoBtn(Context context, String title, String content, String posTitle, String negTitle, DialogInterface.OnClickListener posListen, DialogInterface.OnClickListener negListen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(content);
        builder.setPositiveButton(posTitle,posListen);
        builder.setNegativeButton(negTitle, negListen);
        builder.setTitle(title);
        builder.setCancelable(false);
        // builder.show() creates and shows the dialog in one step, so the buttons already exist on
        // the next lines.
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false); //默认设置全大写
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        return dialog;
    }
}
