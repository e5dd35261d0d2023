/* Stand-in for the PDF view library's listener (see PDFView). */
package com.brilalix.com.widget.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
