/*
 * Builds a title-less dialog from custom_progress_dialog and exposes its text through setMessage.
 */
package com.belvovio.ddna.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.belvovio.ddna.R;

/**
 * A spinning wheel with a message, shown while a task runs.
 */
public class CustomProgressDialog extends Dialog {

    private final TextView messageView;

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
        // This lookup must come after setContentView; before the layout is set, findViewById would
        // find nothing.
        messageView = findViewById(R.id.progressMessage);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
