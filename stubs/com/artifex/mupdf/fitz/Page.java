// Stand-in for MuPDF's com.artifex.mupdf.fitz.Page: one page of a PDFBox document.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {

    /** The PDFBox side, for AndroidDrawDevice. */
    public final PDDocument pdf;
    public final int number;

    Page(Document document, int number) {
        if (number < 0 || number >= document.countPages())
            throw new IllegalArgumentException("page number out of range: " + number);
        this.pdf = document.pdf;
        this.number = number;
    }

    /** The page as shown (crop box, turned by the page's rotation), in points. */
    public Rect getBounds() {
        PDPage page = pdf.getPage(number);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Rect(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /** PDFBox pages hold no native memory. */
    public void destroy() {
    }
}
