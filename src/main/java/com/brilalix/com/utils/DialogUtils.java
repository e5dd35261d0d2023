/*
 * Builds the app's pop-up dialogs: a bottom share sheet, one- and two-button message dialogs with
 * or without a title, two web-page overlays, an IdvDialog and a PDF viewer. Each builder inflates
 * a layout, fills its text, wires click listeners and makes the dialog non-cancelable, so only the
 * wired views close it. Most builders return the dialog unshown, and the caller must call show();
 * showIdvDialog and showPdfDialog show it themselves. Button listeners cancel or dismiss the
 * dialog first and then run the caller's ClickCallback, if one was given, while the overlay close
 * buttons post a refresh event on the shared EventBus.
 */
package com.brilalix.com.utils;

import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilalix.com.R;
import com.brilalix.com.action.BaseAction;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.PreSettingMenu;
import com.brilalix.com.bean.PreSettingMenuConfig;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.webbridge.OpenPdfPresenter;
import com.brilalix.com.widget.WebViewManager;
import com.brilalix.com.widget.idvview.IdvDialog;

import java.util.List;

/**
 * 弹窗
 *
 */
public class DialogUtils {
    /**
     * Returns an unshown bottom sheet with four share rows and a cancel label; each row cancels
     * the sheet and then calls its own callback, and a null callback makes that row only close the
     * sheet.
     */
    public static Dialog showShareDialog(Context context, final ClickCallback whatsApp, final ClickCallback weChat, final ClickCallback line, final ClickCallback more) {
        View dialogView = View.inflate(context, R.layout.dialog_share, null);
        RelativeLayout rltWhatsApp = (RelativeLayout) dialogView.findViewById(R.id.rltWhatsApp);
        RelativeLayout rltWeChat = (RelativeLayout) dialogView.findViewById(R.id.rltWeChat);
        RelativeLayout rltLine = (RelativeLayout) dialogView.findViewById(R.id.rltLine);
        RelativeLayout rltMore = (RelativeLayout) dialogView.findViewById(R.id.rltMore);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        // The assert is only checked when assertions are enabled; otherwise a null window would
        // fail at the first window call below.
        assert window != null;
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(dialogView);
        // The window is full width and as tall as its content, anchored at the bottom, and the
        // transparent background lets the layout's own shape show instead of the default dialog
        // frame.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        rltWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first means the callback runs with the sheet already closing,
                // whatever the callback opens next.
                dialog.cancel();
                if (whatsApp != null) {
                    whatsApp.invoke();
                }
            }
        });
        rltWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (weChat != null) {
                    weChat.invoke();
                }
            }
        });
        rltLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (line != null) {
                    line.invoke();
                }
            }
        });
        rltMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (more != null) {
                    more.invoke();
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // With cancel disabled, neither the back key nor a tap outside closes the sheet; only the
        // four rows and the cancel label do.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * One-button dialog from dialog_common: the message and the confirm label come from the
     * arguments, and confirm cancels the dialog and then runs the callback if it is non-null.
     * Returned unshown.
     */
    public static AlertDialog showMessageDialog(Context context, String message, String button, final ClickCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_common, null);
        AppCompatTextView tvMessage = (AppCompatTextView) dialogView.findViewById(R.id.tvMessage);
        AppCompatButton btnConfirm = (AppCompatButton) dialogView.findViewById(R.id.btnConfirm);
        AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        tvMessage.setText(message);
        btnConfirm.setText(button);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
        // GONE removes the layout's cancel button from layout as well as from view, so it takes no
        // space.
        btnCancel.setVisibility(View.GONE);

        dialog.setView(dialogView);
        // With the cancel button hidden and cancel disabled, the confirm button is the only way to
        // close this dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same flow as showMessageDialog, but on dialog_title, whose extra title view is filled from
     * title.
     */
    public static AlertDialog showTitleDialog(Context context, String title, String message, String confirmBtnTitle, final ClickCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_title, null);
        AppCompatTextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        AppCompatTextView tvMessage = (AppCompatTextView) dialogView.findViewById(R.id.tvMessage);
        AppCompatButton btnConfirm = (AppCompatButton) dialogView.findViewById(R.id.btnConfirm);
        AppCompatButton btnCancel = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        tvTitle.setText(title);
        tvMessage.setText(message);
        btnConfirm.setText(confirmBtnTitle);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (callback != null) {
                    callback.invoke();
                }
            }
        });
        btnCancel.setVisibility(View.GONE);

        dialog.setView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Mind the mapping: leftButton labels btnConfirm and fires confirm, while rightButton labels
     * btnCancel and fires cancel. Callers therefore pass the labels in left/right order and the
     * callbacks in confirm/cancel order.
     */
    public static AlertDialog showTwoButtonDialog(Context context, String message, String leftButton, String rightButton, final ClickCallback confirm, final ClickCallback cancel) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_common, null);
        AppCompatTextView tvMessage = (AppCompatTextView) dialogView.findViewById(R.id.tvMessage);
        // btnCaseValue holds the layout's btnCancel view and carries the right-hand label.
        AppCompatButton btnCaseValue = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        AppCompatButton btnConfirm = (AppCompatButton) dialogView.findViewById(R.id.btnConfirm);
        tvMessage.setText(message);
        btnCaseValue.setText(rightButton);
        btnConfirm.setText(leftButton);
        btnCaseValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (cancel != null) {
                    cancel.invoke();
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (confirm != null) {
                    confirm.invoke();
                }
            }
        });
        // Either button cancels the dialog before its callback runs; the back key and outside taps
        // do nothing.
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Two-button variant of showTitleDialog, with the same left/right to confirm/cancel mapping as
     * showTwoButtonDialog.
     */
    public static AlertDialog showTitleTwoButtonDialog(Context context, String title, String message, String leftButton, String rightButton, final ClickCallback confirm, final ClickCallback cancel) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_title, null);
        AppCompatTextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        AppCompatTextView tvMessage = (AppCompatTextView) dialogView.findViewById(R.id.tvMessage);
        AppCompatButton btnCaseValue = (AppCompatButton) dialogView.findViewById(R.id.btnCancel);
        AppCompatButton btnConfirm = (AppCompatButton) dialogView.findViewById(R.id.btnConfirm);
        tvTitle.setText(title);
        tvMessage.setText(message);
        btnCaseValue.setText(rightButton);
        btnConfirm.setText(leftButton);
        btnCaseValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (cancel != null) {
                    cancel.invoke();
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (confirm != null) {
                    confirm.invoke();
                }
            }
        });
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Returns an unshown overlay that shows a web page in a WebView driven by WebViewManager. The
     * title and URL are read from the bundle keys "title" and "url", with a data-policy fallback.
     */
    public static AlertDialog showOverlayDialog(BaseFragment fragment, Bundle bundle) {
        AlertDialog dialog = new AlertDialog.Builder(fragment.getContext()).create();
        View dialogView = View.inflate(fragment.getContext(), R.layout.dialog_overlay, null);
        RelativeLayout llContent = (RelativeLayout) dialogView.findViewById(R.id.llContent);
        LinearLayout llBG = (LinearLayout) dialogView.findViewById(R.id.llBG);
        FrameLayout flClose = (FrameLayout) dialogView.findViewById(R.id.flClose);
        WebView wvOverlay = (WebView) dialogView.findViewById(R.id.wvOverlay);
        AppCompatTextView tvTitle = (AppCompatTextView) dialogView.findViewById(R.id.tvTitle);
        int width = DisplayUtils.getScreenWidth(fragment.getContext());
        int height = DisplayUtils.getScreenHeight(fragment.getContext());
        // The content is sized to 85% of the screen width and 80% of its height; the int cast
        // truncates, so for example 1080×1920 gives 918×1536.
        llContent.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 0.85), (int) (height * 0.8)));
        BaseAction action = new BaseAction(fragment);
        // The manager is tagged "OVERLAY" and bound to the fragment's activity and a BaseAction
        // for this fragment. Its callback pattern and web settings are set up before any loadUrl
        // call.
        WebViewManager webViewManager = new WebViewManager(fragment.getMainActivity(), fragment, wvOverlay, action, "OVERLAY");
        webViewManager.setupCallbackPattern().initWebSettings();
        String tempTitle = "";
        String tempUrl = "";
        // A null bundle or missing keys leave the title and URL as empty strings, and an empty URL
        // triggers the fallback below.
        if (bundle != null) {
            if (bundle.getString("title") != null) {
                tempTitle = bundle.getString("title");
            }
            if (bundle.getString("url") != null) {
                tempUrl = bundle.getString("url");
            }
        }
        if (TextUtils.isEmpty(tempUrl)) {
            // no URL given: fall back to the data policy page of the saved language
            PreSettingMenu preSettingMenu = AppUtils.getInstance().getPreSettingMenu();
            List<PreSettingMenuConfig> configList;
            // Only the exact codes zh_CN and zh_TW pick a Chinese list, and zh_TW reads the zh_HK
            // list. Any other saved language uses en_US.
            switch (LanguageUtil.getSavedLanguage(fragment.getContext())) {
                case "zh_CN":
                    configList = preSettingMenu.getResult().getZh_CN();
                    break;
                case "zh_TW":
                    configList = preSettingMenu.getResult().getZh_HK();
                    break;
                default:
                    configList = preSettingMenu.getResult().getEn_US();
                    break;
            }
            // The loop has no break, so if several entries have the id DATAPOLICY the last one
            // wins. If none matches, the URL stays empty and the title keeps its earlier value.
            for (int i = 0; i < configList.size(); i++) {
                if ("DATAPOLICY".equals(configList.get(i).getId())) {
                    tempUrl = configList.get(i).getAosUrl();
                    tempTitle = configList.get(i).getTitle();
                }
            }
        }
        tvTitle.setText(tempTitle);
        // Loading is skipped only for a null URL, which can come from a matched entry's getAosUrl;
        // an empty URL is still passed to loadUrl.
        if (tempUrl != null) {
            webViewManager.loadUrl(tempUrl);
        }
        // Tapping the background area dismisses the overlay without posting any event.
        llBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        flClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh event is posted only when the bundle carries a non-null "source";
                // its value is not otherwise used.
                String source = null;
                if (bundle != null) {
                    if (bundle.getString("source") != null) {
                        source = bundle.getString("source");
                    }
                }
                if (source != null) {
                    EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                }
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        // Back-key and outside-touch cancellation are off, so only llBG and flClose close this
        // overlay.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Unlike most builders here, this one shows the dialog before returning it. Back-key and
     * outside-touch cancellation are both turned off, which leaves closing to IdvDialog and its
     * listener.
     */
    public static IdvDialog showIdvDialog(Context context, IdvDialog.ExitDialogListener exitDialogListener) {
        IdvDialog idvDialog = new IdvDialog(context, exitDialogListener);
        idvDialog.setCanceledOnTouchOutside(false);
        idvDialog.setCancelable(false);
        idvDialog.show();
        return idvDialog;
    }

    /**
     * Shows a PDF overlay at once. The context must be a MainActivity, because it is cast for
     * setPdfView and for the handler, and any other Context type throws ClassCastException.
     */
    public static void showPdfDialog(Context context, String title, String url, boolean isContract) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dialogView = View.inflate(context, R.layout.dialog_overlay_pdf, null);
        RelativeLayout llContent = (RelativeLayout) dialogView.findViewById(R.id.llContent);
        FrameLayout flClose = (FrameLayout) dialogView.findViewById(R.id.flClose);
        MainActivity activity = (MainActivity) context;
        // The inflated view is registered with the activity before the authorization request is
        // sent, and the close button clears it again.
        activity.setPdfView(dialogView);
        AppCompatTextView tvTitle = (AppCompatTextView) dialogView.findViewById(R.id.tvTitle);
        FrameLayout flDownload = (FrameLayout) dialogView.findViewById(R.id.flDownload);
        int width = DisplayUtils.getScreenWidth(context);
        int height = DisplayUtils.getScreenHeight(context);
        // The same 85% × 80% content sizing as showOverlayDialog.
        llContent.setLayoutParams(new LinearLayout.LayoutParams((int) (width * 0.85), (int) (height * 0.8)));
        tvTitle.setText(title);
        // The close and download icons get localized content descriptions, which accessibility
        // services read.
        flClose.setContentDescription(LanguageUtil.getLocalizedString(context, R.string.close));
        flDownload.setContentDescription(LanguageUtil.getLocalizedString(context, R.string.download));
        flClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close posts the session-refresh event, then clears the activity's PDF view and
                // the presenter's stored bytes so neither still holds this PDF once the dialog is
                // gone, and then dismisses the dialog.
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                ((MainActivity) context).setPdfView(null);
                OpenPdfPresenter.getInstance().setPdfBytes((byte[]) null);
                dialog.dismiss();
            }
        });

        dialog.setView(dialogView);
        // Cancel is disabled, so the back key does not close the viewer; flClose is the only
        // closing path wired here.
        dialog.setCancelable(false);
        dialog.show();
        // The request is sent after show() and receives the url, the isContract flag and the
        // activity's handler. This method itself only opens the dialog shell and does not load the
        // PDF.
        ServerApi.getInstance().requestAuthorization(context, isContract, activity.getHandler(), url);
    }

    /**
     * Variant of showOverlayDialog built on a plain Dialog. The 85% × 80% sizing is applied to the
     * window attributes instead of the content view, and the window background is made
     * transparent. The bundle handling and DATAPOLICY fallback match showOverlayDialog.
     */
    public static Dialog showWebOverlayDialog(BaseFragment fragment, Bundle bundle) {
        View dialogView = View.inflate(fragment.getContext(), R.layout.dialog_overlay, null);
        RelativeLayout llContent = (RelativeLayout) dialogView.findViewById(R.id.llContent);
        LinearLayout llBG = (LinearLayout) dialogView.findViewById(R.id.llBG);
        FrameLayout flClose = (FrameLayout) dialogView.findViewById(R.id.flClose);
        WebView wvOverlay = (WebView) dialogView.findViewById(R.id.wvOverlay);
        AppCompatTextView tvTitle = (AppCompatTextView) dialogView.findViewById(R.id.tvTitle);
        Dialog dialog = new Dialog(fragment.getContext());
        Window window = dialog.getWindow();
        assert window != null;
        window.setContentView(dialogView);
        WindowManager.LayoutParams lp = window.getAttributes();
        int width = DisplayUtils.getScreenWidth(fragment.getContext());
        int height = DisplayUtils.getScreenHeight(fragment.getContext());
        // For example, a 1080×1920 screen gives a 918×1536 window; the int cast truncates any
        // fraction.
        lp.width = (int) (width * 0.85);
        lp.height = (int) (height * 0.8);
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        BaseAction action = new BaseAction(fragment);
        WebViewManager webViewManager = new WebViewManager(fragment.getMainActivity(), fragment, wvOverlay, action, "OVERLAY");
        // The manager is set up before the fallback lookup, so a URL is only loaded into a WebView
        // that is already configured.
        webViewManager.setupCallbackPattern().initWebSettings();
        String tempTitle = "";
        String tempUrl = "";
        if (bundle != null) {
            if (bundle.getString("title") != null) {
                tempTitle = bundle.getString("title");
            }
            if (bundle.getString("url") != null) {
                tempUrl = bundle.getString("url");
            }
        }
        if (TextUtils.isEmpty(tempUrl)) {
            // no URL given: fall back to the data policy page of the saved language
            PreSettingMenu preSettingMenu = AppUtils.getInstance().getPreSettingMenu();
            List<PreSettingMenuConfig> configList;
            // Same language choice as in showOverlayDialog: zh_TW reads the zh_HK list, and any
            // code other than zh_CN or zh_TW falls back to en_US.
            switch (LanguageUtil.getSavedLanguage(fragment.getContext())) {
                case "zh_CN":
                    configList = preSettingMenu.getResult().getZh_CN();
                    break;
                case "zh_TW":
                    configList = preSettingMenu.getResult().getZh_HK();
                    break;
                default:
                    configList = preSettingMenu.getResult().getEn_US();
                    break;
            }
            for (int i = 0; i < configList.size(); i++) {
                if ("DATAPOLICY".equals(configList.get(i).getId())) {
                    tempUrl = configList.get(i).getAosUrl();
                    tempTitle = configList.get(i).getTitle();
                }
            }
        }
        tvTitle.setText(tempTitle);
        if (tempUrl != null) {
            webViewManager.loadUrl(tempUrl);
        }
        llBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        flClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike in showOverlayDialog, close posts the refresh event every time, whether
                // or not the bundle has a "source".
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
                dialog.dismiss();
            }
        });
        // Returned unshown; the back key and outside taps do not close it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * No-argument action run after a dialog button has cancelled its dialog. Every builder here
     * treats a null callback as no action.
     */
    public interface ClickCallback {
        void invoke();
    }
}
