package com.belvovio.android.mwlibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * an object on the token, with its CKA_* attributes.
 */
public class CryptokiObject {

    static final int CKA_CLASS = 0x00;
    static final int CKA_LABEL = 0x03;
    static final int CKA_VALUE = 0x11;
    static final int CKA_ID = 0x102;

    private final Map<Integer, Object> attributes = new HashMap<>();
    /** The token file that holds the object, deleted by C_DestroyObject. */
    final File file;
    /** CKA_PRIVATE: shown only to a session where the user has logged in. */
    final boolean isPrivate;

    CryptokiObject(int objectClass, byte[] id, String label, File file, boolean isPrivate) {
        attributes.put(CKA_CLASS, objectClass);
        attributes.put(CKA_ID, id);
        attributes.put(CKA_LABEL, label.getBytes(StandardCharsets.UTF_8));
        this.file = file;
        this.isPrivate = isPrivate;
    }

    void setAttribute(int type, Object value) {
        attributes.put(type, value);
    }

    boolean matches(List<CryptokiAttribute> template) {
        for (CryptokiAttribute attribute : template) {
            if (!Objects.deepEquals(attributes.get(attribute.type), attribute.value)) return false;
        }
        return true;
    }

    public byte[] getID() {
        return ((byte[]) attributes.get(CKA_ID)).clone();
    }

    public String getLabel() {
        return new String((byte[]) attributes.get(CKA_LABEL), StandardCharsets.UTF_8);
    }

    byte[] getBytes(int type) {
        return ((byte[]) attributes.get(type)).clone();
    }
}
