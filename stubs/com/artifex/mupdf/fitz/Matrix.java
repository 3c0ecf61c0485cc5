// Stand-in for MuPDF's com.artifex.mupdf.fitz.Matrix, reduced to the scaling the app draws with.
package com.artifex.mupdf.fitz;

public class Matrix {
    public float a = 1;
    public float d = 1;

    public static Matrix Identity() {
        return new Matrix();
    }

    public Matrix scale(float sx, float sy) {
        a *= sx;
        d *= sy;
        return this;
    }
}
