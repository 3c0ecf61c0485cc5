/*
 * Backs each setting with a key in one private SharedPreferences file, and each image with a fixed
 * file under files/graphic_signature. Setters write through apply(), so getters see the value at
 * once while the disk write happens in the background. Image setters copy or encode into their
 * fixed file, or delete it on null, and getters go through existing().
 */
package com.belvovio.bit4signtool.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings in the "bit4signtool" preferences; the images are copied into the app's private
 * files, so they stay when the originals go. A getter gives null while its image is not there.
 */
public class Bit4SignToolPreferencesImpl implements Bit4SignToolPreferences {
    private static final String PREFERENCES_NAME = "bit4signtool";
    /**
     * These key strings are the stored format; renaming one orphans values already saved under the
     * old key.
     */
    private static final String REASON = "graphic_signature_reason";
    private static final String IMAGE_TYPE = "graphic_signature_image_type";
    private static final String SHOW_LOCATION = "graphic_signature_show_location";
    private static final String SHOW_REASON = "graphic_signature_show_reason";
    private static final String SHOW_DATE = "graphic_signature_show_date";

    private final SharedPreferences preferences;
    private final File fullSignatureImage;
    private final File initialsImage;
    private final File customLogo;

    /**
     * Only builds paths; the graphic_signature directory is created on the first image write.
     */
    public Bit4SignToolPreferencesImpl(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        File dir = new File(context.getFilesDir(), "graphic_signature");
        fullSignatureImage = new File(dir, "signature.png");
        initialsImage = new File(dir, "initials.png");
        customLogo = new File(dir, "logo.png");
    }

    /**
     * Defaults to an empty string, not null, when never set.
     */
    @Override public String getGraphicSignatureReason() { return preferences.getString(REASON, ""); }
    @Override public void setGraphicSignatureReason(String reason) { preferences.edit().putString(REASON, reason).apply(); }

    @Override
    public SignatureImageType getGraphicSignatureImageType() {
        // Stored as the enum ordinal. A missing key reads as NONE, and an out-of-range number, for
        // example 7 with four constants, also falls back to NONE through valueOf(int).
        return SignatureImageType.valueOf(preferences.getInt(IMAGE_TYPE, SignatureImageType.NONE.ordinal()));
    }

    @Override
    public void setGraphicSignatureImageType(SignatureImageType type) {
        preferences.edit().putInt(IMAGE_TYPE, type.ordinal()).apply();
    }

    @Override public boolean getGraphicSignatureShowLocation() { return preferences.getBoolean(SHOW_LOCATION, false); }
    @Override public void setGraphicSignatureShowLocation(boolean show) { preferences.edit().putBoolean(SHOW_LOCATION, show).apply(); }
    @Override public boolean getGraphicSignatureShowReason() { return preferences.getBoolean(SHOW_REASON, false); }
    @Override public void setGraphicSignatureShowReason(boolean show) { preferences.edit().putBoolean(SHOW_REASON, show).apply(); }
    @Override public boolean getGraphicSignatureShowDate() { return preferences.getBoolean(SHOW_DATE, false); }
    @Override public void setGraphicSignatureShowDate(boolean show) { preferences.edit().putBoolean(SHOW_DATE, show).apply(); }

    /** A null path removes the image. */
    @Override public void setFullGraphometricalSignatureImagePath(String imagePath) throws IOException { copy(imagePath, fullSignatureImage); }
    @Override public File getFullGraphometricalSignatureImagePath() { return existing(fullSignatureImage); }
    @Override public void setInitialsGraphometricalSignatureImagePath(String imagePath) throws IOException { copy(imagePath, initialsImage); }
    @Override public File getInitialsGraphometricalSignatureImagePath() { return existing(initialsImage); }

    /** A null logo removes it. */
    @Override
    public void setCustomLogoBitmap(Bitmap logo) throws IOException {
        if (logo == null) {
            customLogo.delete();
            return;
        }
        // Creates the directory first, since FileOutputStream does not create parent directories.
        customLogo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(customLogo)) {
            // compress reports failure by returning false rather than throwing, so that case is
            // turned into an IOException; try-with-resources still closes the stream.
            if (!logo.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Cannot write " + customLogo);
        }
    }

    @Override public File getCustomLogoBitmap() { return existing(customLogo); }

    private static File existing(File file) {
        return file.exists() ? file : null;
    }

    private static void copy(String sourcePath, File target) throws IOException {
        if (sourcePath == null) {
            target.delete();
            return;
        }
        // Copying a file onto itself would truncate it when the output stream opens, before
        // anything is read. Comparing canonical paths catches this even when the same file is
        // reached through different spellings or links.
        if (new File(sourcePath).getCanonicalPath().equals(target.getCanonicalPath())) return;
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and each chunk writes only the bytes actually
            // read. For example, a 20000-byte file goes out as 8192, 8192 and 3616.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
