/*
 * Shows an image scaled to fit the view and centred. A pinch zooms it between 1x and 4x around the
 * fingers, and a one-finger drag pans it while zoomed. One internal touch listener feeds the scale
 * detector, applies drags to one shared Matrix and clamps it with fixTranslation after each
 * change. scale holds the zoom relative to the fitted size and matchViewWidth/Height hold that
 * fitted size; fitImage resets both whenever the drawable or view size changes. The displacement
 * getters read the image's current offset from the matrix.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image (a document page) fitted into the view, which two fingers zoom (1x to 4x) and one
 * finger drags while zoomed. A touch listener set from outside hears every touch as well.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * This is zoom relative to the fitted image, so 1 means fitted; the matrix's real scale is
     * this value times the fit factor.
     */
    private float scale = MIN_SCALE;
    private float matchViewWidth;
    private float matchViewHeight;
    private OnTouchImageViewListener touchImageViewListener;
    /**
     * Set through the overridden setOnTouchListener. It is called after the view's own handling,
     * and its return value is ignored.
     */
    private OnTouchListener userTouchListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new total scale is clamped first and the step is derived from it. At scale
                // 3.5 with a gesture factor of 1.5, 5.25 is clamped to 4, so factor is 4 / 3.5 ≈
                // 1.14 and scale ends at exactly 4.
                float factor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        // Registered on super because this class's setOnTouchListener only stores the caller's
        // listener.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so isInProgress below is current for this
                // move.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pans only while zoomed and not pinching, so the fitted image stays put
                        // and a pinch does not also drag.
                        if (isZoomed() && !scaleDetector.isInProgress()) {
                            matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                            fixTranslation();
                        }
                        // Updated on every move, even when not panning, so a drag starts from
                        // where the finger is instead of jumping.
                        last.set(event.getX(), event.getY());
                        break;
                }
                setImageMatrix(matrix);
                if (userTouchListener != null) {
                    userTouchListener.onTouch(v, event);
                }
                if (touchImageViewListener != null) {
                    touchImageViewListener.onMove();
                }
                // Returning true keeps this view receiving the rest of the gesture.
                return true;
            }
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    public boolean isZoomed() {
        return scale > MIN_SCALE;
    }

    /** Width of the image fitted into the view, unzoomed. */
    public float getMatchViewWidth() {
        return matchViewWidth;
    }

    /** Height of the image fitted into the view, unzoomed. */
    public float getMatchViewHeight() {
        return matchViewHeight;
    }

    /** Distance from the view's left edge to the image's. */
    public float getLeftDisplacement() {
        matrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    /** Distance from the view's top edge to the image's. */
    public float getTopDisplacement() {
        matrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Fits the image, centred, into the view and drops the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // matrix is still null if the superclass constructor calls the overridden
        // setImageDrawable, since fields are set only after it returns. A view not yet laid out,
        // or a drawable without a size, also defers fitting until onSizeChanged or the next
        // drawable.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio keeps the whole image inside. A 2480×3508 image in a 1080×1920 view
        // gives min(0.435, 0.547) = 0.435, a fitted size of 1080×1528 and a top offset of (1920 −
        // 1528) / 2 = 196.
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        matchViewWidth = drawable.getIntrinsicWidth() * fit;
        matchViewHeight = drawable.getIntrinsicHeight() * fit;
        scale = MIN_SCALE;
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - matchViewWidth) / 2, (getHeight() - matchViewHeight) / 2);
        setImageMatrix(matrix);
    }

    /** Keeps the image over the view: centred where smaller, edge to edge where larger. */
    private void fixTranslation() {
        matrix.getValues(values);
        // Valid because the matrix's scale stays the fit factor times scale.
        float width = matchViewWidth * scale;
        float height = matchViewHeight * scale;
        values[Matrix.MTRANS_X] = clamp(values[Matrix.MTRANS_X], getWidth(), width);
        values[Matrix.MTRANS_Y] = clamp(values[Matrix.MTRANS_Y], getHeight(), height);
        matrix.setValues(values);
    }

    private static float clamp(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // Smaller content is centred: 800 wide in a 1000 view gives 100.
            return (viewSize - contentSize) / 2;
        }
        // Larger content may only move between viewSize − contentSize and 0, so no gap shows at
        // either edge. With a 1000 view and 2000 of content, −1500 becomes −1000 and 100 becomes
        // 0.
        return Math.max(viewSize - contentSize, Math.min(0, trans));
    }
}
