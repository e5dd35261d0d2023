/*
 * Shows a modal loading dialog: the constructor builds a LoadingDialog, sets defaults and installs
 * a spinning indicator, and the chained setters change fields or the dialog itself. The dialog
 * reads color, corner radius, dim amount, progress and line width in its onCreate, which runs when
 * it is first shown. Changes to those fields therefore only reach a dialog that has not yet been
 * created. setStyle and setCancelable act on the dialog directly and also work later.
 */
package com.alrodor.sdklibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrodor.sdklibrary.R;

/**
 * Loading
 */
public class IDVLoadingProgress {

    /**
     * 样式
     */
    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE, ANNULAR_DETERMINATE, BAR_DETERMINATE
    }

    private LoadingDialog dialog;

    private Context context;

    private float dimAmount;

    private int color;

    private int progress;

    private int lineWidth;

    private float cornerRadius;

    private boolean cancelable;

    public IDVLoadingProgress(Context context) {
        this.context = context;
        this.dialog = new LoadingDialog(context);
        // Zero means the window gets the dim flag but no visible darkening until setDimAmount
        // raises it.
        this.dimAmount = 0;
        this.color = context.getResources().getColor(R.color.kprogresshud_default_color);

        this.lineWidth = 1;
        // Passed to BackgroundLayout.setCornerRadius when the dialog binds its views, and
        // converted there by DensityUtil.dpToPx.
        this.cornerRadius = 10;
        this.cancelable = true;

        // Installs a spinner straight away, so a dialog shown without any style call still has an
        // indicator.
        setStyle(Style.SPIN_INDETERMINATE);
    }

    /**
     * 創建
     */
    public static IDVLoadingProgress create(Context context) {
        return new IDVLoadingProgress(context);
    }

    /**
     * 設置背景變暗程度
     */
    public IDVLoadingProgress setDimAmount(float dimAmount) {
        // Values outside 0 to 1 are ignored and the previous amount is kept; for example, 1.5
        // leaves a new instance at 0.
        if (dimAmount >= 0 && dimAmount <= 1) {
            this.dimAmount = dimAmount;
        }
        return this;
    }

    /**
     * 顯示
     */
    public IDVLoadingProgress show() {
        // A second show call while the dialog is visible does nothing.
        if (!isShowing()) {
            dialog.show();
        }
        return this;
    }

    /**
     * 設置ProgressView邊框寬度
     */
    public IDVLoadingProgress setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    /**
     * 設置返回鍵是否可以取消
     */
    public IDVLoadingProgress setCancelable(boolean cancelable) {
        // Goes straight to the dialog and governs the back key; touches outside are blocked
        // separately in onCreate.
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * 是否正在顯示
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * 關閉弹窗
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 設置樣式
     */
    public IDVLoadingProgress setStyle(Style style) {
        // Each call builds a new indicator view; setCustomView swaps it into the container if the
        // dialog has already been created.
        View progressView = null;
        switch (style) {
            case SPIN_INDETERMINATE:
                //旋轉樣式
                progressView = new SpinIndeterminateView(context);
                break;
            case PIE_DETERMINATE:
                //餅狀樣式
                progressView = new PieDeterminateView(context);
                break;
            case ANNULAR_DETERMINATE:
                //圓環樣式
                progressView = new AnnularDeterminateView(context);
                break;
            case BAR_DETERMINATE:
                //進度條樣式
                progressView = new BarDeterminateView(context);
                break;
        }
        this.dialog.setCustomView(progressView);
        return this;
    }

    /**
     * LoadingDialog class
     */
    private class LoadingDialog extends Dialog {

        private BackgroundLayout background;

        private FrameLayout container;

        private TextView labelView;

        private TextView detailsView;

        private String labelText;

        private String detailsText;

        private int backgroundWidth;

        private int backgroundHeight;

        private View customView;

        private ProgressIndicator progressView;

        private SpinnerIndicator spinnerView;

        public LoadingDialog(Context context) {
            super(context);
        }

        /**
         * Runs once from onCreate, after setContentView, because the ids it looks up exist only in
         * the inflated layout.
         */
        private void bindViews() {
            // 背景
            background = findViewById(R.id.background);
            // 背景颜色
            background.setBaseColor(color);
            // 背景圆角
            background.setCornerRadius(cornerRadius);
            // 背景大小
            if (backgroundWidth != 0) {
                // A width of 0 keeps the layout's own size; the height is applied only together
                // with a non-zero width.
                applyBackgroundSize();
            }
            // 内容
            container = findViewById(R.id.container);
            //添加自定义样式
            addContent(customView);
            // progressView and spinnerView are set only when the custom view implements those
            // types, so other views skip these calls.
            if (progressView != null)
                progressView.setProgress(progress);
            if (spinnerView != null)
                spinnerView.setLineWidth(lineWidth);
            // 显示文字
            labelView = findViewById(R.id.label);
            // Without label text the label view is hidden rather than shown empty.
            if (labelText != null) {
                labelView.setText(labelText);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
            // 设置详细文字
            detailsView = findViewById(R.id.details_label);
            if (detailsText != null) {
                detailsView.setText(detailsText);
                detailsView.setVisibility(View.VISIBLE);
            } else {
                detailsView.setVisibility(View.GONE);
            }
        }

        /**
         * 背景大小
         */
        private void applyBackgroundSize() {
            // Both sizes go through DensityUtil.dpToPx before they replace the layout params.
            ViewGroup.LayoutParams params = background.getLayoutParams();
            params.width = DensityUtil.dpToPx(backgroundWidth, getContext());
            params.height = DensityUtil.dpToPx(backgroundHeight, getContext());
            background.setLayoutParams(params);
        }

        private void addContent(View viewContent) {
            // A null view adds nothing and leaves the container empty.
            if (viewContent == null) {
                return;
            }
            // Wrap-content sizing lets the indicator keep its own size inside the container.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(viewContent, layoutParams);
        }

        /**
         * 自定义View
         */
        public void setCustomView(View view) {
            // A null view is ignored. Before onCreate the view is only stored, and bindViews adds
            // it. After onCreate, it replaces whatever the container holds.
            if (view != null) {
                if (view instanceof ProgressIndicator) {
                    progressView = (ProgressIndicator) view;
                }
                if (view instanceof SpinnerIndicator) {
                    spinnerView = (SpinnerIndicator) view;
                }
                customView = view;
                if (container != null) {
                    container.removeAllViews();
                    addContent(view);
                }
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because Android rejects window features requested
            // after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.idv_progress);
            // A transparent window background leaves only the rounded BackgroundLayout visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // dimAmount is read here only once, so setDimAmount calls made after the dialog is
            // created do not change it.
            lp.dimAmount = dimAmount;
            lp.gravity = Gravity.CENTER;
            getWindow().setAttributes(lp);
            // Tapping outside never closes the dialog; only the back key can, and only when
            // cancelable.
            setCanceledOnTouchOutside(false);
            bindViews();
        }
    }

}
