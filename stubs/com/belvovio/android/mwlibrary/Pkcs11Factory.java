package com.belvovio.android.mwlibrary;

import android.content.Context;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * makes the middleware instances; each one reaches the software token of {@link SoftToken}.
 */
public class Pkcs11Factory {

    public static JPkcs11 CreateJPkcs11(Context context) {
        return new JPkcs11(context);
    }
}
