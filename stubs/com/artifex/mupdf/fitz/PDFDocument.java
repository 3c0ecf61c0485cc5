// Stand-in for MuPDF's com.artifex.mupdf.fitz.PDFDocument: a PDF file opened with Apache PDFBox.
package com.artifex.mupdf.fitz;

public class PDFDocument extends Document {

    PDFDocument(String path) {
        super(path);
    }
}
