/*
 * Walks a view tree depth-first and gives each TextView, including subclasses such as buttons and
 * edit fields, one shared typeface loaded from assets on first use. The two public overloads
 * differ only in argument order and end in the same recursion.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every text of a screen the app's font, keeping each text's bold/italic. The font file in
 * assets/fonts is a copy of DejaVu Sans (Debian fonts-dejavu).
 */
public class FontUtils {

    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";

    private static Typeface appTypeface;

    public static void setAllTextView(Context context, View root) {
        setAllTextView(root, context);
    }

    public static void setAllTextView(View root, Context context) {
        if (root == null) {
            return;
        }
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            Typeface current = textView.getTypeface();
            // Passing the old style keeps bold or italic; Android synthesises it when the font has
            // no such face. A view with no typeface gets NORMAL.
            textView.setTypeface(getTypeface(context), current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setAllTextView(group.getChildAt(i), context);
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls load the asset only once, through the
     * application's AssetManager.
     */
    private static synchronized Typeface getTypeface(Context context) {
        if (appTypeface == null) {
            appTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return appTypeface;
    }
}
