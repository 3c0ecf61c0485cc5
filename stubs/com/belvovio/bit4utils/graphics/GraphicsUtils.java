// Stand-in for the maker's bit4utils library, class graphics.GraphicsUtils.
package com.belvovio.bit4utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GraphicsUtils {

    /** What the view draws, on a transparent bitmap of its size. */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
