package com.belvovio.qdigitsign;

/**
 * How the signer reaches the key. The native layer receives the ordinal, so the order is fixed.
 */
public enum SignerMode {
    DEFAULT_PROVIDER
}
