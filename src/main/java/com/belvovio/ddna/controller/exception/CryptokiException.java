/*
 * Checked exception carrying a numeric Cryptoki error code; both getMessage and
 * getLocalizedMessage look up the text for that code through ErrorMessageManager on every call
 * instead of storing it.
 */
package com.belvovio.ddna.controller.exception;

public class CryptokiException extends Exception {
    private long _error;

    public CryptokiException(long error) {
        this._error = error;
    }

    public long getErrorCode() {
        return _error;
    }

    @Override
    public String getMessage() {
        return ErrorMessageManager.getErrorMessage(_error);
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
