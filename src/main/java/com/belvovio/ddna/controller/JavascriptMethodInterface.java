package com.belvovio.ddna.controller;

/**
 * The methods the script bridge offers to web pages.
 */
public abstract class JavascriptMethodInterface {
    public abstract int verifyFile(String uid, String filename, String uploadUrl, JavascriptMethodListener listener);
}
