/*
 * Paints a LinearLayout with a solid rounded-rectangle drawable. The constructors load a default
 * color from resources and use a zero corner radius; setBaseColor and setCornerRadius each rebuild
 * and reapply the whole drawable from the two stored values.
 */
package com.dalsabex.libproject.progressHUD;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dalsabex.libproject.R;

public class BackgroundLayout extends LinearLayout {
    private int baseColor;
    private float cornerRadius;

    public BackgroundLayout(Context context) {
        super(context);
        initBackground();
    }

    public BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground();
    }

    private void initBackground() {
        baseColor = getContext().getResources().getColor(R.color.kprogresshud_default_color);
        applyBackground(baseColor, cornerRadius);
    }

    private void applyBackground(int baseColor, float radius) {
        GradientDrawable r = new GradientDrawable();
        r.setShape(GradientDrawable.RECTANGLE);
        r.setColor(baseColor);
        r.setCornerRadius(radius);

        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(r);
        } else {
            setBackgroundDrawable(r);
        }
    }

    public void setBaseColor(int color) {
        baseColor = color;
        applyBackground(baseColor, cornerRadius);
    }

    /**
     * Takes dp, not pixels, and the radius is truncated to whole pixels: at density 1.5, 10 dp
     * gives 15 px and 3 dp gives 4 px.
     */
    public void setCornerRadius(float radius) {
        cornerRadius = DensityUtil.dpToPx(radius, getContext());
        applyBackground(baseColor, cornerRadius);
    }
}
