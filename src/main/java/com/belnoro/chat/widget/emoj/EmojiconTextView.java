/*
 * Every plain String given to setText is turned into a SpannableString by
 * ChatUtil.applyEmojiSpans. When a link listener is set, each web URL in that text then gets a
 * ClickableSpan that passes the matched text to the listener.
 */
package com.belnoro.chat.widget.emoj;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.belnoro.chat.util.ChatUtil;

import java.util.regex.Matcher;

/** A chat text that shows emoji tokens ("[name]") as images and hands taps on web links to a listener. */
public class EmojiconTextView extends AppCompatTextView {
    /**
     * This field is read only inside setText, so it must be set before the text for the links to
     * get spans.
     */
    private OnLinkClickListener linkClickListener;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.linkClickListener = listener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only String input is processed. Text that is already spanned passes through unchanged,
        // so spans are never applied to it a second time.
        if (text instanceof String && getContext() != null) {
            SpannableString spannable = ChatUtil.applyEmojiSpans(getContext(), this, (String) text);
            if (linkClickListener != null) {
                Matcher matcher = Patterns.WEB_URL.matcher(spannable);
                while (matcher.find()) {
                    final String url = matcher.group();
                    // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at either
                    // of its edges.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            linkClickListener.onLinkClickListener(url);
                        }
                    }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            text = spannable;
        }
        super.setText(text, type);
    }

    /** Called with the text of the tapped link; by default a tap does nothing more. */
    public interface OnLinkClickListener {
        default void onLinkClickListener(String originalText) {
        }
    }
}
