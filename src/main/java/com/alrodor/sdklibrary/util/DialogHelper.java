/*
 * Shows the SDK's modal dialogs: agreement and confirm dialogs that back and outside taps cannot
 * close, and a terms dialog whose agree button works only once the text has been scrolled to the
 * end. The terms flow shares the static agreed flag among the layout listener, the scroll listener
 * and the two buttons, and clears it on each exit. While the terms dialog is open, SoundPlayer is
 * paused and GlobalConfig.tncDialogShowing is true; both are restored before the listener hears
 * agree or decline.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.view.AgreementDialog;
import com.alrodor.sdklibrary.view.ConfirmDialog;
import com.alrodor.sdklibrary.view.ScrollBottomScrollView;

public class DialogHelper {

    /**
     * Static, so shared by every terms dialog; set when the text fits without scrolling or the
     * bottom is reached, and cleared on agree or back.
     */
    private static boolean agreed;

    /**
     * show() is already called here, so the dialog comes back visible and the caller only keeps it
     * to dismiss it.
     */
    public static AgreementDialog showAgreementDialog(Context context, AgreementDialog.AgreementListener listener) {
        AgreementDialog dialog = new AgreementDialog(context, listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    public static ConfirmDialog showConfirmDialog(Context context, ConfirmDialog.ConfirmListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(context, listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    /**
     * Styles headings inside the default terms text by finding each one with indexOf: the first
     * two get 16dp bold text, the other five 15dp bold. Each heading must appear in the content,
     * since indexOf gives -1 otherwise and setSpan throws on a negative start; only the first
     * occurrence of each is styled.
     */
    private static void styleContentText(Context context, TextView tvContent) {
        String tncText6 = context.getResources().getString(R.string.idv_tnc_text6);
        String tncText7 = context.getResources().getString(R.string.idv_tnc_text7);
        String title1 = context.getResources().getString(R.string.idv_content_title_1);
        String title2 = context.getResources().getString(R.string.idv_content_title_2);
        String title3 = context.getResources().getString(R.string.idv_content_title_3);
        String title4 = context.getResources().getString(R.string.idv_content_title_4);
        String title5 = context.getResources().getString(R.string.idv_content_title_5);
        // 加粗标题
        String[] strTitle = {tncText6, tncText7, title1, title2, title3, title4, title5};
        // 协议描述内容
        String tncContentDefault = context.getResources().getString(R.string.idv_tnc_content_default);
        // SpannableString对象
        SpannableString spannableString = new SpannableString(tncContentDefault);
        // 加粗以及改变字体大小 (text6, text7)
        for (int i = 1; i < 3; i++) {
            // 加粗指定字符
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            //改变字体大小
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(16, true);
            // For i = 1 and 2 the spans cover strTitle[0] and [1]; for example, a heading found at
            // index 40 with length 6 is styled over 40 to 46, with the end excluded.
            spannableString.setSpan(boldSpan, tncContentDefault.indexOf(strTitle[i - 1]), tncContentDefault.indexOf(strTitle[i - 1]) + strTitle[i - 1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // 设置字体大小（true表示前面的字体大小单位为dip，false表示前面的字体大小单位为px）
            spannableString.setSpan(sizeSpan, tncContentDefault.indexOf(strTitle[i - 1]), tncContentDefault.indexOf(strTitle[i - 1]) + strTitle[i - 1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // 加粗以及改变字体大小 (title1, title2, title3, title4, title5)
        for (int i = 3; i < 8; i++) {
            // 加粗指定字符
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            //改变字体大小
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(15, true);
            // i runs from 3 to 7, so strTitle[i - 1] covers indexes 2 to 6, the five content
            // titles.
            spannableString.setSpan(boldSpan, tncContentDefault.indexOf(strTitle[i - 1]), tncContentDefault.indexOf(strTitle[i - 1]) + strTitle[i - 1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // 设置字体大小（true表示前面的字体大小单位为dip，false表示前面的字体大小单位为px）
            spannableString.setSpan(sizeSpan, tncContentDefault.indexOf(strTitle[i - 1]), tncContentDefault.indexOf(strTitle[i - 1]) + strTitle[i - 1].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tvContent.setText(spannableString);
        // LinkMovementMethod lets clickable spans in the text respond to taps, and the tap
        // highlight uses the translucent color resource.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setHighlightColor(ContextCompat.getColor(context, R.color.idv_translucent));
    }

    public static void showTncDialog(Context context, String tnc, final TncListener listener) {
        // Pausing sound and raising the showing flag must be undone on each way out; both buttons
        // do so before calling the listener.
        SoundPlayer.getInstance().pause();
        GlobalConfig.tncDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        View view = View.inflate(context, R.layout.idv_dialog_tnc, null);
        ImageView ivBack = view.findViewById(R.id.ivBack);
        final TextView tvAgree = view.findViewById(R.id.tvAgree);
        final TextView tvContent = view.findViewById(R.id.tvContent);
        final ScrollBottomScrollView slView = view.findViewById(R.id.slView);

        // 协议描述内容样式
        styleContentText(context, tvContent);

        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree only works once agreed is set; before that, each tap moves the text 300
                // pixels further down instead.
                if (agreed) {
                    GlobalConfig.tncDialogShowing = false;
                    dialog.cancel();
                    SoundPlayer.getInstance().resume();
                    // Cleared before notifying the listener, so the static flag doesn't carry into
                    // the next terms dialog.
                    agreed = false;
                    listener.onAgree();
                } else {
                    // 未到底部时向下滚动
                    slView.scrollTo(0, slView.getScrollY() + 300);
                }
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalConfig.tncDialogShowing = false;
                dialog.cancel();
                SoundPlayer.getInstance().resume();
                agreed = false;
                listener.onDecline();
            }
        });

        // Heights are known only after layout, so the check runs once on the first layout and the
        // listener then removes itself; text that already fits unlocks agree at once.
        slView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                slView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!isScrollable(slView)) {
                    tvAgree.setBackground(ContextCompat.getDrawable(context, R.drawable.idv_bg_pink));
                    tvAgree.setTextColor(ContextCompat.getColor(context, R.color.idv_font_color));
                    agreed = true;
                } else {
                    agreed = false;
                }
            }
        });

        // Reaching the bottom unlocks agree; scrolling back up doesn't lock it again, because
        // onBottomLeft does nothing.
        slView.setOnScrollBottomListener(new ScrollBottomScrollView.OnScrollBottomListener() {
            @Override
            public void onBottomReached() {
                tvAgree.setBackground(ContextCompat.getDrawable(context, R.drawable.idv_bg_pink));
                tvAgree.setTextColor(ContextCompat.getColor(context, R.color.idv_font_color));
                agreed = true;
            }

            @Override
            public void onBottomLeft() {

            }
        });

        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
        // The window size is set after show(), once the dialog's window has been set up.
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        // 对话框左右各留20dp间距
        lp.width = DisplayUtil.screenWidth(context) - DisplayUtil.dpToPx(context, 40f);
        win.setBackgroundDrawableResource(R.drawable.idv_drawable_round);
        // 当前屏幕高度的7/10
        lp.height = DisplayUtil.screenHeight(context) * 7 / 10;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Compares the first child's height with the view's own; for example, a 1200 px child in an
     * 800 px view gives true, while equal heights or no child give false.
     */
    public static boolean isScrollable(ScrollBottomScrollView scrollView) {
        boolean result = false;
        // 获取scrollView的第一个子View
        View child = scrollView.getChildAt(0);
        if (child != null) {
            // 获取第一个子View的高度
            int childHeight = child.getHeight();
            // 如果scrollView的高度小于childHeight，则表示内容超出可见区域，可以滚动
            if (scrollView.getHeight() < childHeight) {
                result = true;
            }
        }
        return result;
    }

    public interface TncListener {
        void onAgree();
        void onDecline();
    }
}
