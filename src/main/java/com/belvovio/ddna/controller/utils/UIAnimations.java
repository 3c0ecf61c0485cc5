package com.belvovio.ddna.controller.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Layout changes shown as movements.
 */
public class UIAnimations {

    private static final long DURATION = 300;

    /**
     * Once a view above it has gone, the view slides up from where it stood to its new place at
     * the top instead of jumping there.
     */
    public void MoveViewToTop(Activity activity, Context context, int viewId) {
        final View view = activity.findViewById(viewId);
        if (view == null) {
            return;
        }
        final int oldTop = view.getTop();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                view.setTranslationY(oldTop - view.getTop());
                view.animate().translationY(0).setDuration(DURATION).start();
                return true;
            }
        });
    }
}
