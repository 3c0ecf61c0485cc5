/*
 * Reads the timestamped path, the source path and a share flag from the launching intent, shows
 * the timestamped file's name, and wires a share button and a home button. The share button is
 * visible only when the flag is set and a timestamped path is present. Sharing sends both files
 * when the timestamp is detached and a source path exists, otherwise the timestamp alone. A
 * failure while sharing is shown as a message instead of propagating.
 */
package com.belvovio.ddna.timestamp.ui.timestamping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.timestamp.R;
import com.belvovio.ddna.view.TaskActivity;

import java.io.File;

/**
 * Shown after a file has been timestamped: names the new file and offers to share it (a detached
 * timestamp together with its original) or to go back home.
 */
public class TimestampDoneActivity extends TaskActivity {

    /**
     * Intent extra keys that the launching screen must use. The share flag defaults to false when
     * it is absent.
     */
    public static final String SHARE_TIMESTAMPED_FILE = "SHARE_TIMESTAMPED_FILE";
    public static final String TIMESTAMPED_FILE_PATH = "TIMESTAMPED_FILE_PATH";
    public static final String TIMESTAMPED_SOURCE_FILE_PATH = "TIMESTAMPED_SOURCE_FILE_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timestamp_done);
        setupHeader(false);

        Intent intent = getIntent();
        final String timestampedPath = intent.getStringExtra(TIMESTAMPED_FILE_PATH);
        final String sourcePath = intent.getStringExtra(TIMESTAMPED_SOURCE_FILE_PATH);

        TextView fileName = findViewById(R.id.textViewTimestampedFileName);
        View share = findViewById(R.id.buttonShareTimestampedFile);
        // With no timestamped path, the name view keeps whatever text the layout gives it.
        if (timestampedPath != null) {
            fileName.setText(new File(timestampedPath).getName());
        }
        share.setVisibility(intent.getBooleanExtra(SHARE_TIMESTAMPED_FILE, false) && timestampedPath != null ? View.VISIBLE : View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A detached timestamp goes out together with its original. If the source path
                    // extra is missing, it is shared alone like an attached one.
                    if (sourcePath != null && FileUtils.isTimestampFileDetached(timestampedPath)) {
                        ShareActivityHelper.share(TimestampDoneActivity.this, new String[]{timestampedPath, sourcePath});
                    } else {
                        ShareActivityHelper.share(TimestampDoneActivity.this, timestampedPath);
                    }
                } catch (Exception e) {
                    // Any exception from the share helper is reported on screen with its message.
                    showMessage(e.getMessage(), true);
                }
            }
        });
        findViewById(R.id.buttonTimestampDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHome(v);
            }
        });
    }
}
