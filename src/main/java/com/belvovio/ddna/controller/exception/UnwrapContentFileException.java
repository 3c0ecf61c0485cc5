package com.belvovio.ddna.controller.exception;

/**
 * Extracting the original content of a signed file failed with the engine's status code.
 */
public class UnwrapContentFileException extends Exception {
    private final long error;

    public UnwrapContentFileException(long error) {
        this.error = error;
    }

    public long getErrorCode() {
        return error;
    }

    @Override
    public String getMessage() {
        return ErrorMessageManager.getErrorMessage(error);
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
