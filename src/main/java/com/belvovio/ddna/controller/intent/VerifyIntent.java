package com.belvovio.ddna.controller.intent;

import android.app.Activity;

/**
 * Verifies the document that a JSON request describes and reports the outcome to the listener.
 */
public interface VerifyIntent {
    void verifyDocument(Activity context, String info, OnIntentCompleteListener listener);
}
