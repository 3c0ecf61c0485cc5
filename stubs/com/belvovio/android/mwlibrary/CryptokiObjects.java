package com.belvovio.android.mwlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's PKCS#11 middleware (com.belvovio.android.mwlibrary), which can't be had:
 * C_FindObjects and C_DestroyObject on the objects a session can see.
 */
public class CryptokiObjects {

    private final Session session;

    CryptokiObjects(Session session) {
        this.session = session;
    }

    public List<CryptokiObject> find(List<CryptokiAttribute> template, int maxCount) {
        List<CryptokiObject> found = new ArrayList<>();
        for (CryptokiObject object : session.visibleObjects()) {
            if (found.size() < maxCount && object.matches(template)) found.add(object);
        }
        return found;
    }

    /**
     * The first object that matches, or null.
     */
    public CryptokiObject find(List<CryptokiAttribute> template) {
        List<CryptokiObject> found = find(template, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public void destroy(CryptokiObject object) {
        session.destroy(object);
    }
}
