// Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice: renders a page with Apache
// PDFBox (java.awt on the JVM) and hands the pixels over as an android.graphics.Bitmap.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class AndroidDrawDevice {

    public static Bitmap drawPage(Page page, Matrix ctm) {
        Rect bounds = page.getBounds();
        int width = Math.max(1, Math.round((bounds.x1 - bounds.x0) * ctm.a));
        int height = Math.max(1, Math.round((bounds.y1 - bounds.y0) * ctm.d));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page with the background colour before drawing it
        graphics.setBackground(Color.WHITE);
        try {
            new PDFRenderer(page.pdf).renderPageToGraphics(page.number, graphics, ctm.a, ctm.d);
        } catch (IOException e) {
            throw new RuntimeException("cannot draw page", e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
