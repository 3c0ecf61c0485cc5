package com.belvovio.ddna.controller;

/**
 * Outcome of a script bridge call.
 */
public interface JavascriptMethodListener {
    void onSuccess();

    void onError(String error);
}
