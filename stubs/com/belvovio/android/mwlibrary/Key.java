package com.belvovio.android.mwlibrary;

import java.io.File;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * a key object, as signInit takes it.
 */
public class Key extends CryptokiObject {

    Key(int objectClass, byte[] id, String label, File file, boolean isPrivate) {
        super(objectClass, id, label, file, isPrivate);
    }
}
