/*
 * Contract for the graphic-signature settings: text and flag values with paired getters and
 * setters, plus three images whose setters take a source and may fail with IOException.
 */
package com.belvovio.bit4signtool.storage;

import android.graphics.Bitmap;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;

import java.io.File;
import java.io.IOException;

/**
 * The graphic-signature settings the signer reads: reason, image type, what the signature shows,
 * and the image files (handwritten signature, initials, custom logo).
 */
public interface Bit4SignToolPreferences {
    /**
     * FileSigner sends this reason to the engine only when it is non-null and non-empty.
     */
    String getGraphicSignatureReason();
    void setGraphicSignatureReason(String reason);

    SignatureImageType getGraphicSignatureImageType();
    void setGraphicSignatureImageType(SignatureImageType type);

    boolean getGraphicSignatureShowLocation();
    void setGraphicSignatureShowLocation(boolean show);

    boolean getGraphicSignatureShowReason();
    void setGraphicSignatureShowReason(boolean show);

    boolean getGraphicSignatureShowDate();
    void setGraphicSignatureShowDate(boolean show);

    /**
     * The setter takes a path to read from while the getter returns a File, so the value read back
     * need not equal the string written.
     */
    void setFullGraphometricalSignatureImagePath(String imagePath) throws IOException;
    File getFullGraphometricalSignatureImagePath();

    void setInitialsGraphometricalSignatureImagePath(String imagePath) throws IOException;
    File getInitialsGraphometricalSignatureImagePath();

    void setCustomLogoBitmap(Bitmap logo) throws IOException;
    File getCustomLogoBitmap();
}
