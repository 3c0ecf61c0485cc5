package com.belvovio.ddna.controller.exception;

/**
 * A request from another app carries parameters that cannot be read.
 */
public class ParameterException extends Exception {

    public ParameterException(String message) {
        super(message);
    }
}
