/*
 * Stand-in for the PDF view library that the app ships under its own package (its renderer is
 * native code for Android devices only, so it is not rebuilt): the view takes the document's
 * bytes through the library's builder, checks that they are a PDF, counts its pages and shows one
 * plain sheet a page; a document that is not a PDF goes to the error listener.
 */
package com.brilalix.com.widget.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brilalix.com.widget.pdfviewer.listener.OnErrorListener;
import com.brilalix.com.widget.pdfviewer.listener.OnPageErrorListener;
import com.brilalix.com.widget.pdfviewer.util.FitPolicy;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends LinearLayout {

    /**
     * Pages are counted by finding this pattern in the raw bytes, whereas the library takes the
     * count from its native renderer, so page objects in compressed streams are missed here.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private float maxZoom = 3f;
    private int pageCount;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public class Configurator {
        private final byte[] bytes;
        private int defaultPage;
        private int spacing;
        private View loadingView;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /**
         * Ignored in this stub, as are the fit policy, auto spacing and page fling settings and
         * the maximum zoom; the library applies them when rendering.
         */
        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator loadingView(View view) {
            loadingView = view;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageErrorListener = listener;
            return this;
        }

        /**
         * Runs synchronously on the calling thread, so listeners fire before load() returns,
         * unlike the library, which decodes in the background.
         */
        public void load() {
            removeAllViews();
            if (loadingView != null) {
                addView(loadingView);
            }
            String text = bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF-")) {
                removeAllViews();
                if (onErrorListener != null) {
                    onErrorListener.onError(new IllegalArgumentException("not a PDF document"));
                }
                return;
            }
            Matcher matcher = PAGE.matcher(text);
            pageCount = 0;
            while (matcher.find()) {
                pageCount++;
            }
            removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                View sheet = new View(getContext());
                sheet.setBackgroundColor(Color.WHITE);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
                params.setMargins(spacing, spacing, spacing, spacing);
                addView(sheet, params);
            }
            if (defaultPage >= pageCount && onPageErrorListener != null) {
                onPageErrorListener.onPageError(defaultPage, new IndexOutOfBoundsException("page " + defaultPage));
            }
        }
    }
}
