// Stand-in for the maker's bit4utils library, class io.FileUtils.
package com.belvovio.bit4utils.io;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** The file behind a file: or content: Uri: the app's own FileUtils holds the same logic. */
    public static File getFileForUri(Context context, Uri uri) {
        return com.belvovio.ddna.controller.utils.FileUtils.getFileForUri(context, uri);
    }

    /** The folder name under parent; the caller creates it. */
    public static File createFilesDir(File parent, String name) {
        return new File(parent, name);
    }

    /** The folder name in the shared storage folder of the given type (Environment.DIRECTORY_*). */
    public static File getStorageDir(String publicDirType, String folder) {
        return new File(Environment.getExternalStoragePublicDirectory(publicDirType), folder);
    }
}
