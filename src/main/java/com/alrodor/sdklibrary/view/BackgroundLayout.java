/*
 * Paints this LinearLayout with a solid rounded rectangle. Each change to the color or the corner
 * radius builds a new GradientDrawable from both stored values.
 */
package com.alrodor.sdklibrary.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alrodor.sdklibrary.R;

public class BackgroundLayout extends LinearLayout {

    private int baseColor;
    /**
     * Zero at construction, so the first background has square corners; afterwards it holds the
     * value returned by DensityUtil.dpToPx.
     */
    private float cornerRadius;

    public BackgroundLayout(Context context) {
        super(context);
        initialize();
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BackgroundLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs from every constructor and uses the default color resource, not baseColor, which is
     * still 0 at this point.
     */
    private void initialize() {
        int defaultColor = getContext().getResources().getColor(R.color.kprogresshud_default_color);

        applyBackground(defaultColor, cornerRadius);
    }

    private void applyBackground(int color, float cornerRadius) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(cornerRadius);

        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(gradientDrawable);
        } else {
            setBackgroundDrawable(gradientDrawable);
        }
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        applyBackground(this.baseColor, cornerRadius);
    }

    /**
     * Reuses the stored baseColor, so setBaseColor must come first; otherwise the redraw uses
     * color 0 and the shape turns transparent.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = DensityUtil.dpToPx(cornerRadius, getContext());
        applyBackground(baseColor, this.cornerRadius);
    }
}
