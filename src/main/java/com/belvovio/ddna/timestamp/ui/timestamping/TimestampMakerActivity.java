package com.belvovio.ddna.timestamp.ui.timestamping;

import android.os.Bundle;

import com.belvovio.ddna.core.ui.FileInfoBaseActivity;

/**
 * Base of the screens that timestamp a file: the file comes in as FileInfoBaseActivity reads it
 * (from the home screen, a share, a view request or a ddnasign: request), and the screen runs
 * full-screen without the system navigation bar.
 */
public abstract class TimestampMakerActivity extends FileInfoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();
    }
}
