package com.belvovio.bit4signtool.sign.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A pad on which the user draws a graphic signature or initials with the finger. In cleaning
 * mode the finger erases. saveImage() writes the drawing as a PNG with a transparent background
 * and returns its path.
 */
public class SignatureDrawerView extends View {

    public enum CurrentLayout {
        SIGNATURE, INITIALS
    }

    private static final float STROKE_WIDTH_DP = 3f;
    private static final float ERASER_WIDTH_DP = 24f;

    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap drawing;
    private Canvas drawingCanvas;
    private boolean cleaning = false;
    private CurrentLayout currentLayout = CurrentLayout.SIGNATURE;

    public SignatureDrawerView(Context context) {
        this(context, null);
    }

    public SignatureDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{penPaint, eraserPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        penPaint.setColor(Color.BLACK);
        penPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeWidth(ERASER_WIDTH_DP * density);
    }

    public CurrentLayout getCurrentLayout() {
        return currentLayout;
    }

    public void setCurrentLayout(CurrentLayout currentLayout) {
        this.currentLayout = currentLayout;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resized);
        // What was drawn so far is kept when the pad changes size (signature / initials).
        if (drawing != null) {
            canvas.drawBitmap(drawing, 0, 0, null);
            drawing.recycle();
        }
        drawing = resized;
        drawingCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawing != null)
            canvas.drawBitmap(drawing, 0, 0, null);
        if (!cleaning)
            canvas.drawPath(path, penPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingCanvas == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                drawingCanvas.drawPath(path, cleaning ? eraserPaint : penPaint);
                path.reset();
                break;
            default:
                return false;
        }
        // The eraser works on the drawing directly, so its effect shows while moving.
        if (cleaning && event.getAction() == MotionEvent.ACTION_MOVE) {
            drawingCanvas.drawPath(path, eraserPaint);
        }
        invalidate();
        return true;
    }

    public void clear() {
        path.reset();
        if (drawing != null)
            drawing.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * Switches between drawing and erasing; returns true when the pad now erases.
     */
    public boolean switchCleaningMode() {
        cleaning = !cleaning;
        path.reset();
        return cleaning;
    }

    /**
     * Writes the drawing as a PNG in the app's files and returns the file's path; one file for the
     * signature and one for the initials.
     *
     * @throws IllegalArgumentException when the pad has no size yet or the file can't be written
     */
    public String saveImage() {
        if (drawing == null)
            throw new IllegalArgumentException("The pad has no size");
        File file = new File(getContext().getFilesDir(),
                currentLayout == CurrentLayout.INITIALS ? "graphometric_initials.png" : "graphometric_signature.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            drawing.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to write " + file, e);
        }
        return file.getAbsolutePath();
    }
}
