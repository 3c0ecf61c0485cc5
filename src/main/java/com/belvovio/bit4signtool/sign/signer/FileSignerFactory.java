/*
 * Static factory with a private constructor, so it is never instantiated. Each getSigner call
 * builds a new FileSigner from the given context, configuration, preferences and selector, and no
 * state is shared between runs.
 */
package com.belvovio.bit4signtool.sign.signer;

import android.content.Context;

import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences;

/**
 * Makes the signer for one signing run.
 */
public class FileSignerFactory {
    private FileSignerFactory() {}

    public static FileSigner getSigner(Context context, SignatureConfiguration configuration, Bit4SignToolPreferences preferences, CertificateSelector certificateSelector) {
        return new FileSigner(context, configuration, preferences, certificateSelector);
    }
}
