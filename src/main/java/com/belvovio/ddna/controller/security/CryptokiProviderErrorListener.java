package com.belvovio.ddna.controller.security;

/**
 * Told by CryptokiProvider when a signature on the card fails.
 */
public interface CryptokiProviderErrorListener {

    void onError();
}
