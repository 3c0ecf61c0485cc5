package com.belvovio.android.scardlibrary;

import android.content.Context;

/**
 * Stand-in for the maker's smart-card reader library (com.belvovio.android.scardlibrary), which
 * can't be had: its start-up.
 */
public class Configuration {

    /**
     * The real library sets up the reader adapters it is given here. The stand-in has a single
     * software reader (see mwlibrary.SoftToken), and this flavour passes no adapters, so there is
     * nothing to set up.
     */
    public static void initialize(Context application, Class[] adapters) {
    }
}
