// Stand-in for MuPDF's com.artifex.mupdf.fitz.Context: the stand-in documents render with Apache
// PDFBox, which needs no native context, so init has nothing to set up.
package com.artifex.mupdf.fitz;

public class Context {

    public static void init() {
    }
}
