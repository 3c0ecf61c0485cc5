/*
 * Holds no message text of its own. getMessage and getLocalizedMessage look up the text from the
 * code of the ERROR constant on every call.
 */
package com.belvovio.ddna.controller.exception;

/**
 * The cloud server refused the account's credentials.
 */
public class InvalidCredentialsException extends Exception {

    public enum ERROR {
        INVALID_CREDENTIALS(ErrorMessageManager.CLOUD_INVALID_CREDENTIALS);

        private final long code;

        ERROR(long code) {
            this.code = code;
        }
    }

    private final ERROR error;

    public InvalidCredentialsException(ERROR error) {
        this.error = error;
    }

    public ERROR getError() {
        return error;
    }

    @Override
    public String getMessage() {
        // The error code stays numeric in the enum; ErrorMessageManager turns it into the text
        // shown.
        return ErrorMessageManager.getErrorMessage(error.code);
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
