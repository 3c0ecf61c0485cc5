package com.belvovio.ddna.controller.utils;

import android.content.Context;

import java.io.File;

/**
 * Reads the history of the files the app has produced.
 */
public class HistoryUtil {

    /**
     * The newest file in the signed files folder and, when timestamps are supported, in the
     * timestamps folder; null when there is none.
     */
    public static File getLastSignedFile(Context context, boolean timestampSupported) {
        File last = newest(FileUtils.getStorageDir(context), null);
        if (timestampSupported) {
            last = newest(FileUtils.getTimestampsStorageFolder(context), last);
        }
        return last;
    }

    private static File newest(File folder, File last) {
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null) return last;
        for (File file : files) {
            if (file.isFile() && (last == null || file.lastModified() > last.lastModified())) {
                last = file;
            }
        }
        return last;
    }
}
