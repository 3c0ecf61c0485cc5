package com.belvovio.ddna.listeners;

/**
 * Told when the soft keyboard opens (with its height in pixels) and closes.
 */
public interface OnKeyboardToggleListener {
    void onKeyboardShown(int keyboardSize);

    void onKeyboardHidden();
}
