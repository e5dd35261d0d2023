/*
 * Joins text segments into one styled string for a TextView, colouring each and making alternating
 * ones tappable. Each span covers exactly the characters its segment appended, and a tap reports
 * that segment's index in texts.
 */
package com.brilalix.com.marketreview.disclaimer;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Builds a disclaimer from segments, each in its colour; the segments at odd positions are the
 * links, and a tap on one tells the listener its position.
 */
public class DisclaimerHelper {

    /**
     * colors holds colour resource ids and needs at least texts.size() entries, or get(i) throws;
     * a tap on a link calls listener, so it must not be null.
     */
    public static void bindDisclaimer(Context context, TextView textView, List<String> texts,
                                      List<Integer> colors, final DisclaimerClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            final int position = i;
            final int color = ContextCompat.getColor(context, colors.get(i));
            int start = builder.length();
            builder.append(texts.get(i));
            // For texts ["Read the ", "terms", " and ", "policy"], indices 1 and 3 become
            // clickable, and a tap on "policy" reports 3.
            if (i % 2 == 1) {
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        listener.onDisclaimerClick(position);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        paint.setColor(color);
                        // Drops the default link underline, so the link shows only as coloured
                        // text.
                        paint.setUnderlineText(false);
                    }
                }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(new android.text.style.ForegroundColorSpan(color), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(builder);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
