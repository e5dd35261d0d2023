/* Stand-in for the PDF view library's page fit policy (see PDFView). */
package com.brilalix.com.widget.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
