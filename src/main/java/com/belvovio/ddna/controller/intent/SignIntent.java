package com.belvovio.ddna.controller.intent;

import android.app.Activity;

/**
 * Signs the document that a JSON request describes and reports the outcome to the listener.
 */
public interface SignIntent {
    void signDocument(Activity context, String info, String pin, OnIntentCompleteListener listener);
}
