package com.belvovio.ddna.controller.intent;

/**
 * Outcome of a sign or verify request: a null error means success.
 */
public interface OnIntentCompleteListener {
    void onComplete(String error);

    void onComplete(String error, Object extra);
}
