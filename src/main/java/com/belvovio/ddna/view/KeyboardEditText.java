/*
 * Reports keyboard opening and closing for one text field. Gaining focus counts as the keyboard
 * showing; losing focus, or pressing back while typing, counts as hiding. A single listener hears
 * both events, and each setOnShowHideKeyboardListener call replaces it.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text field that tells its listener when the soft keyboard opens for it (it takes the focus)
 * and when the keyboard is closed (back while typing, or the focus leaves).
 */
public class KeyboardEditText extends TextInputEditText {

    public interface OnShowHideKeyboardListener {
        void onShowKeyboard();

        void onHideKeyboard();
    }

    private OnShowHideKeyboardListener listener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnShowHideKeyboardListener(OnShowHideKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Super runs first so the field's own focus handling is done before the listener reacts.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null) {
            if (focused) {
                listener.onShowKeyboard();
            } else {
                listener.onHideKeyboard();
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees back before the keyboard consumes it. Only the release fires, so one
        // press gives one call, and the event still goes to super so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onHideKeyboard();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
