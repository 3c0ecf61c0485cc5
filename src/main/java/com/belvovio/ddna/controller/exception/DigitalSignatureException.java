package com.belvovio.ddna.controller.exception;

import android.content.Context;

/**
 * A signature or client authentication that cannot go on; the message is the code's localized
 * text.
 */
public class DigitalSignatureException extends Exception {
    public static final long ERROR_CERT_NOT_FOUND = ErrorMessageManager.ERROR_CERT_NOT_FOUND;

    private final long error;

    public DigitalSignatureException(Context context, long error) {
        super(ErrorMessageManager.getErrorMessage(error));
        this.error = error;
    }

    public long getErrorCode() {
        return error;
    }
}
