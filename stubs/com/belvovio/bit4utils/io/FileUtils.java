// Stand-in for the maker's bit4utils library, class io.FileUtils.
package com.belvovio.bit4utils.io;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** The folder name under parent; the caller creates it. */
    public static File createFilesDir(File parent, String name) {
        return new File(parent, name);
    }

    /** The folder name in the shared storage folder of the given type (Environment.DIRECTORY_*). */
    public static File getStorageDir(String publicDirType, String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(publicDirType), folder);
    }
}
