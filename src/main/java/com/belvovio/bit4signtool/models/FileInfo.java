/*
 * Immutable value set once by the constructor and read only through getters. Because it is
 * Serializable, every field must stay a serializable type.
 */
package com.belvovio.bit4signtool.models;

import java.io.Serializable;

/**
 * A file to sign: where it is, its name, MIME type and size.
 */
public class FileInfo implements Serializable {
    private final String path;
    private final String name;
    private final String mimeType;
    /**
     * Held as a long, so values beyond the int range are kept whole.
     */
    private final long size;

    public FileInfo(String path, String name, String mimeType, long size) {
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }
}
