// Stand-in for MuPDF's com.artifex.mupdf.fitz.PDFDocument: opens a PDF file with Apache PDFBox.
package com.artifex.mupdf.fitz;

public class PDFDocument extends Document {

    PDFDocument(String path) {
        super(path);
    }

    public static PDFDocument openDocument(String path) {
        return new PDFDocument(path);
    }
}
