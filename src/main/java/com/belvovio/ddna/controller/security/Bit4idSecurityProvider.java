/*
 * Registers three Signature algorithm names against the signature classes in this package, and
 * holds one static Signature to which those classes forward verification, parameter calls and
 * signing with keys not on the card. setSignature must run before any forwarded call, because
 * getSignature returns null until then.
 */
package com.belvovio.ddna.controller.security;

import java.security.Provider;
import java.security.Signature;

/**
 * Bit4id security provider snippet. Used to support different signatures algorithms.
 */
public class Bit4idSecurityProvider extends Provider {

    public static String BIT4ID_PROVIDER_NAME = "Bit4idSecurityProvider";
    private static Double BIT4ID_PROVIDER_VERSION = 1.0;
    private static String BIT4ID_PROVIDER_DESCRIPTION = "Bit4id's smartcard-backend security provider";

    /**
     * One instance shared by every signature object, so one object's init replaces the state all
     * others use.
     */
    private static Signature signature;

    public Bit4idSecurityProvider() {
        super(BIT4ID_PROVIDER_NAME, BIT4ID_PROVIDER_VERSION, BIT4ID_PROVIDER_DESCRIPTION);
        String packageName = getClass().getPackage().getName();
        put("Signature.NONEwithRSA", packageName + "." +  "Bit4idSignature");
        put("Signature.SHA256withRSA", packageName + "." +  "Bit4idSHA256Signature");
        put("Signature.SHA256withRSA/PSS", packageName + "." +  "Bit4idSHA256PSSSignature");
    }

    public static void setSignature(Signature signature) {
        Bit4idSecurityProvider.signature = signature;
    }

    public static Signature getSignature() {
        return signature;
    }
}
