package com.belvovio.ddna.controller.exception;

/**
 * A failure talking to a Bluetooth reader or DigitalDNA key.
 */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(Throwable cause) {
        super(cause);
    }
}
