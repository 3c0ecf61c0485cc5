/*
 * Static helpers with no shared state: drawing bitmaps, a screen-fit scale, list heights for lists
 * nested in scroll views, tab colours and system bar sizes read from platform resources. Both
 * list-height methods sum the measured rows and pass the sum to setListViewHeight, which adds the
 * dividers.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvovio.ddna.R;

/**
 * Sizes and pictures computed for the screens.
 */
public class GraphicUtils {

    /**
     * Side of the letter icon in pixels; the circle's radius and the text size are both half of
     * it.
     */
    private static final int LETTER_ICON_SIZE = 96;

    /**
     * A round icon of the given colour with the text (a site's first letter) in white.
     */
    public static Bitmap drawTextToBitmap(Context context, String text, int colorRes) {
        Bitmap bitmap = Bitmap.createBitmap(LETTER_ICON_SIZE, LETTER_ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, colorRes));
        canvas.drawCircle(LETTER_ICON_SIZE / 2f, LETTER_ICON_SIZE / 2f, LETTER_ICON_SIZE / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(LETTER_ICON_SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down and centres the glyphs vertically. With ascent -44 and descent 12 the
        // baseline is 48 + 16 = 64.
        float baseline = LETTER_ICON_SIZE / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text.toUpperCase(), LETTER_ICON_SIZE / 2f, baseline, paint);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap object is returned, so drawing on the result changes what
        // the drawable shows.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as colours, report -1. The floor of 1 makes a
        // 1x1 bitmap instead of a failing createBitmap call.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scale at which a page of the given size fits the screen.
     */
    public static float calculateBitmapScaleByScreenDensity(Context context, int pageWidth, int pageHeight) {
        if (pageWidth <= 0 || pageHeight <= 0) {
            return 0;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller ratio keeps the whole page on screen: a 1080x1920 screen and a 595x842 page
        // give min(1.815, 2.280) = 1.815.
        return Math.min(metrics.widthPixels / (float) pageWidth, metrics.heightPixels / (float) pageHeight);
    }

    /**
     * A list inside a scroll view: makes it as tall as all its rows, measured one by one.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row is passed back as the convert view, so an adapter that recycles
            // views measures every item in one instance.
            row = adapter.getView(i, row, listView);
            // Rows inflated without a parent can lack layout params, so WRAP_CONTENT ones are set
            // before measuring.
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += row.getMeasuredHeight();
        }
        setListViewHeight(listView, totalHeight);
    }

    /**
     * Same as setListViewHeightBasedOnChildren, with each row measured as a fresh view.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += row.getMeasuredHeight();
        }
        setListViewHeight(listView, totalHeight);
    }

    private static void setListViewHeight(ListView listView, int rowsHeight) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three 50 px rows with 2 px dividers give 150
        // + 2 * 2 = 154. An empty adapter gives 0. The list must already have layout params.
        params.height = rowsHeight + listView.getDividerHeight() * Math.max(listView.getAdapter().getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Colours the tabs: the current one selected, the others not.
     */
    public static void setTabhostGraphics(Context context, TabHost tabHost) {
        TabWidget tabs = tabHost.getTabWidget();
        int selectedColor = ContextCompat.getColor(context, R.color.onTabSelected);
        int unselectedColor = ContextCompat.getColor(context, R.color.onTabUnselected);
        // Colours are applied only when this runs, so it must be called again after the current
        // tab changes.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            boolean selected = i == tabHost.getCurrentTab();
            tab.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.tabSelectedBackground : R.color.tabUnselectedBackground));
            TextView title = tab.findViewById(android.R.id.title);
            // Custom tab views may lack the standard title; their background is still coloured.
            if (title != null) {
                title.setTextColor(selected ? selectedColor : unselectedColor);
            }
        }
    }

    public static int statusBarHeight(Resources resources) {
        return systemDimension(resources, "status_bar_height");
    }

    public static int getNavigationBarHeight(Resources resources) {
        return systemDimension(resources, "navigation_bar_height");
    }

    public static boolean hasSoftNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    private static int systemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        // Looks the dimension up by name in the "android" package; returns 0 when the platform has
        // no such resource.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
