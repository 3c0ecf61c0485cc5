/*
 * Turns off long-press, text selection and the copy/paste action toolbars on the fields passed in.
 * All the fields share one stateless callback.
 */
package com.belvovio.ddna.controller.utils;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Keeps secrets (PINs, passwords) from being copied out of, or pasted into, their fields.
 */
public class EditTextUtils {

    /**
     * Returning false from onCreateActionMode makes the framework abandon the action mode, so
     * neither the selection nor the insertion toolbar is shown.
     */
    private static final ActionMode.Callback NO_ACTIONS = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    public static void disablePasteAndCopy(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.setLongClickable(false);
            editText.setTextIsSelectable(false);
            // Selection and insertion (the paste bubble at the cursor) are separate action modes,
            // so both callbacks are set.
            editText.setCustomSelectionActionModeCallback(NO_ACTIONS);
            editText.setCustomInsertionActionModeCallback(NO_ACTIONS);
        }
    }
}
