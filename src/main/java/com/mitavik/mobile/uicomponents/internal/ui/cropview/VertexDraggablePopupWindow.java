/*
 * Shows a magnified, non-interactive preview of the crop area around a dragged vertex in a
 * full-width popup pinned to the top of the screen. The popup is as tall as the action bar plus
 * any top inset. The constructor inflates the layout and configures the window. On the first call,
 * show dims the system UI and opens the window; every call re-centers the image on the vertex
 * through update. hide restores the system UI state read at construction and dismisses the window.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.PopupWindowCompat;

import com.mitavik.mobile.uicomponents.R;
import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils;

public class VertexDraggablePopupWindow implements VertexDraggablePreview {

    /**
     * A 1 by 1 size used until setImageBitmap supplies real dimensions, so update never divides by
     * zero.
     */
    private static final SizeF NO_SIZE = new SizeF(1, 1);

    private final CropEdgesView cropEdgesView;
    private final Context context;
    private final View parent;
    private final PopupWindow window;
    private int systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
    private int actionBarHeight;
    private int topInset;
    private SizeF imageSize = NO_SIZE;

    public VertexDraggablePopupWindow(@NonNull Context context, @NonNull View parent) {

        this.context = context;
        this.parent = parent;

        // This value, read at construction, is what hide restores.
        systemUiVisibility = this.parent.getSystemUiVisibility();
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // The root only supplies layout params; the inflated view is not attached to it.
        ViewGroup root = parent instanceof ViewGroup ? (ViewGroup) parent : (ViewGroup) parent.getParent();
        View view = inflater.inflate(R.layout.uic_crop_popup_window_vertex_draggable, root, false);
        cropEdgesView = view.findViewById(R.id.preview);
        // Construction fails early if the layout lacks the preview view that update draws into.
        if (cropEdgesView == null) {
            throw new IllegalStateException("Popup window view has missing children");
        }

        window = new PopupWindow(this.context, null, 0, R.style.VertexDraggablePopupWindowStyle);
        window.setContentView(view);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        TypedValue tv = new TypedValue();
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // Window height starts at the theme's action bar size in pixels, and applyTopInset later
        // adds to it.
        this.context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
        topInset = 0;
        window.setHeight(actionBarHeight + topInset);
        window.setFocusable(false);
        // The popup takes neither focus nor touches, so the drag gesture keeps reaching the view
        // underneath.
        window.setTouchable(false);
        window.setSplitTouchEnabled(false);
        window.setOutsideTouchable(false);

        PopupWindowCompat.setOverlapAnchor(window, true);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // From Lollipop MR1 on, the popup is laid out outside the decor and is not clipped to the
        // screen. Older versions keep clipping on.
        if (SdkVersionUtils.hasLollipopMR1()) {
            window.setAttachedInDecor(false);
            window.setClippingEnabled(false);
        } else {
            window.setClippingEnabled(true);
        }
    }

    /**
     * Changing the inset grows the window and also shifts the vertical center used by update.
     */
    public void applyTopInset(int topInset) {
        this.topInset = topInset;
        window.setHeight(actionBarHeight + this.topInset);
    }

    @Override
    public void hide() {
        parent.setSystemUiVisibility(systemUiVisibility);
        window.dismiss();
    }

    public void setImageBitmap(@NonNull Bitmap bitmap) {
        imageSize = new SizeF(bitmap.getWidth(), bitmap.getHeight());
        cropEdgesView.setBackgroundResource(android.R.color.white);
        cropEdgesView.setImageBitmap(bitmap);
    }

    @Override
    public void show(@NonNull final CropEdges cropEdges, @NonNull final Vertex vertex) {

        // The first call opens the window; later calls during the same drag only re-center the
        // image.
        if (!window.isShowing()) {

            parent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            final ViewTreeObserver observer = window.getContentView().getViewTreeObserver();
            if (observer.isAlive()) {
                // The content view has no size until it is laid out, so the first update waits for
                // a pre-draw pass. The listener removes itself and runs once.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (observer.isAlive()) {
                            observer.removeOnPreDrawListener(this);
                        }
                        update(cropEdges, vertex);
                        return true;
                    }
                });
            }

            window.showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            update(cropEdges, vertex);
        }
    }

    void update(@NonNull CropEdges cropEdges, @NonNull Vertex vertex) {

        // Magnifies the image so its width spans twice the view width. With a view 540 wide and an
        // image 1080 wide the scale is 1, and a vertex at x 300 is shifted by 270 - 300 = -30 to
        // sit at the horizontal center.
        float scale = cropEdgesView.getWidth() * 2 / imageSize.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(cropEdgesView.getWidth() / 2.0F - vertex.x() * scale,
                (cropEdgesView.getHeight() + topInset) / 2.0F - vertex.y() * scale);
        cropEdgesView.setImageMatrix(matrix);
        cropEdgesView.setCropEdges(cropEdges);
        // Redraws on the next animation frame.
        ViewCompat.postInvalidateOnAnimation(cropEdgesView);
    }
}
