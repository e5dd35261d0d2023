/* Stand-in for the PDF view library's loading indicator (see PDFView): a line of text. */
package com.brilalix.com.widget.pdfviewer.view;

import android.content.Context;
import android.widget.TextView;

public class PdfLoadingView extends TextView {

    public PdfLoadingView(Context context) {
        super(context);
        setText("…");
    }
}
