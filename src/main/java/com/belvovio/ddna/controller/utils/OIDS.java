package com.belvovio.ddna.controller.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of the digest and signature algorithm OIDs a verification report shows.
 */
public class OIDS {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("1.3.14.3.2.26", "SHA-1");
        NAMES.put("2.16.840.1.101.3.4.2.4", "SHA-224");
        NAMES.put("2.16.840.1.101.3.4.2.1", "SHA-256");
        NAMES.put("2.16.840.1.101.3.4.2.2", "SHA-384");
        NAMES.put("2.16.840.1.101.3.4.2.3", "SHA-512");
        NAMES.put("1.2.840.113549.1.1.1", "RSA");
        NAMES.put("1.2.840.113549.1.1.5", "SHA1withRSA");
        NAMES.put("1.2.840.113549.1.1.10", "RSASSA-PSS");
        NAMES.put("1.2.840.113549.1.1.11", "SHA256withRSA");
        NAMES.put("1.2.840.113549.1.1.12", "SHA384withRSA");
        NAMES.put("1.2.840.113549.1.1.13", "SHA512withRSA");
        NAMES.put("1.2.840.10045.4.3.2", "SHA256withECDSA");
        NAMES.put("1.2.840.10045.4.3.3", "SHA384withECDSA");
        NAMES.put("1.2.840.10045.4.3.4", "SHA512withECDSA");
    }

    /** The name of the OID, or the OID itself when it is not known. */
    public static String getOID(String oid) {
        String name = NAMES.get(oid);
        return name != null ? name : oid;
    }
}
