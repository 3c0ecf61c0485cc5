// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.PDFView: a ScrollView that shows the
// pages of a PDF one below the other, rendered with Apache PDFBox, and tells its listeners the page
// count and the page at the top.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends ScrollView {

    private final LinearLayout pages;
    private OnPageChangeListener onPageChangeListener;
    private int currentPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Drops the pages shown. */
    public void recycle() {
        pages.removeAllViews();
        onPageChangeListener = null;
        currentPage = -1;
    }

    /**
     * Renders every page on the calling thread before returning, unlike the library, which decodes
     * in the background; a failed load only logs.
     */
    private void load(Configurator configurator) {
        recycle();
        int count;
        try (InputStream in = getContext().getContentResolver().openInputStream(configurator.uri);
             PDDocument document = Loader.loadPDF(in.readAllBytes())) {
            PDFRenderer renderer = new PDFRenderer(document);
            float scale = getResources().getDisplayMetrics().density;
            count = document.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                ImageView page = new ImageView(getContext());
                page.setAdjustViewBounds(true);
                page.setImageBitmap(toBitmap(renderer.renderImage(i, scale)));
                pages.addView(page);
            }
        } catch (IOException | RuntimeException e) {
            Log.e("PDFView", "cannot load " + configurator.uri, e);
            return;
        }
        onPageChangeListener = configurator.onPageChangeListener;
        if (configurator.onLoadCompleteListener != null)
            configurator.onLoadCompleteListener.loadComplete(count);
        if (count == 0) return;
        int page = Math.max(0, Math.min(configurator.defaultPage, count - 1));
        showPage(page, count);
        post(() -> scrollTo(0, pages.getChildAt(page).getTop()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int page = 0;
        while (page + 1 < pages.getChildCount() && pages.getChildAt(page + 1).getTop() <= t) page++;
        if (pages.getChildCount() > 0) showPage(page, pages.getChildCount());
    }

    private void showPage(int page, int count) {
        if (page == currentPage) return;
        currentPage = page;
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, count);
    }

    private static Bitmap toBitmap(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The settings of one load, as the app chains them; swipe, double tap and annotations are always on. */
    public class Configurator {
        private final Uri uri;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * Argument ignored in this stub, unlike the library, where false turns swiping off.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        /**
         * Argument ignored here; in the library, false turns off double-tap zoom.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Ignored here, whereas the library draws annotations only when this is true.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Ignored here; the library attaches the handle as a draggable scroll indicator.
         */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
