package com.belvovio.bit4signtool.sign.models;

/**
 * The image of a graphic signature. Stored by ordinal: keep the order.
 */
public enum SignatureImageType {
    LOGO, INITIALS, SIGNATURE, NONE;

    /** The type of that ordinal; NONE when there is none. */
    public static SignatureImageType valueOf(int ordinal) {
        SignatureImageType[] types = values();
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : NONE;
    }
}
