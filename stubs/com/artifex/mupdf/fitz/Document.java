// Stand-in for MuPDF's com.artifex.mupdf.fitz.Document: a PDF read with Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {

    /** Null when the file needs a password. */
    final PDDocument pdf;

    Document(String path) {
        PDDocument loaded;
        try {
            // read whole, so that no file stays open: callers never close a document
            loaded = Loader.loadPDF(Files.readAllBytes(new File(path).toPath()));
        } catch (InvalidPasswordException e) {
            loaded = null;
        } catch (IOException e) {
            throw new RuntimeException("cannot open document: " + path, e);
        }
        pdf = loaded;
    }

    /** A PDF file: the only kind the app opens. */
    public static Document openDocument(String path) {
        return new PDFDocument(path);
    }

    public boolean needsPassword() {
        return pdf == null;
    }

    public int countPages() {
        return pdf == null ? 0 : pdf.getNumberOfPages();
    }

    public Page loadPage(int number) {
        return new Page(this, number);
    }
}
