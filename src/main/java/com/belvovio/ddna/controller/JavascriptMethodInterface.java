package com.belvovio.ddna.controller;

import android.webkit.JavascriptInterface;

/**
 * The methods the script bridge offers to web pages: the browser adds it to its WebView under
 * NAME, and a page calls NAME.verifyFile(uid, fileUrl, uploadUrl); the outcome goes to the listener
 * the browser sets.
 */
public abstract class JavascriptMethodInterface {
    public static final String NAME = "JavascriptMethodInterface";

    private JavascriptMethodListener listener;

    public void setListener(JavascriptMethodListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public int verifyFile(String uid, String filename, String uploadUrl) {
        return verifyFile(uid, filename, uploadUrl, listener);
    }

    public abstract int verifyFile(String uid, String filename, String uploadUrl, JavascriptMethodListener listener);
}
