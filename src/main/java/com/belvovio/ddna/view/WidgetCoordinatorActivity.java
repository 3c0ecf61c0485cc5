/*
 * Opens a file picker for a sign or verify request from the widget and forwards the chosen file.
 * onCreate checks the requested action and free space, then starts the picker with the action as
 * request code. onActivityResult reads that code back to choose SignActivity or VerifyActivity and
 * passes the URI with its MIME type and read permission. It closes this screen in every case.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.Utils;

/**
 * Started by the home-screen widget's Sign and Verify buttons (extra widget_action 2 or 3): it
 * lets the user pick a file and hands it to SignActivity or VerifyActivity the way the home screen
 * does, then closes. It shows nothing of its own.
 */
public class WidgetCoordinatorActivity extends TaskActivity {

    public static final String WIDGET_ACTION = "widget_action";
    private static final int ACTION_SIGN = 2;
    private static final int ACTION_VERIFY = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the picker is already open and its result still comes to
        // onActivityResult, so it is not started again.
        if (savedInstanceState != null) return;

        int action = getIntent().getIntExtra(WIDGET_ACTION, 0);
        // Any other value, including the default 0 when the extra is missing, closes the screen at
        // once.
        if (action != ACTION_SIGN && action != ACTION_VERIFY) {
            finish();
            return;
        }
        if (FileUtils.getAvailableFreeSpace() <= Constants.MINIMUM_FREE_SPACE) {
            showMessage(getString(R.string.low_free_space), true, true);
            return;
        }
        Intent picker = new Intent(Utils.Companion.isMediaProviderSupported(this) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        picker.setType("*/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        // The action doubles as the request code, which tells onActivityResult which screen to
        // open.
        startActivityForResult(Intent.createChooser(picker, getString(R.string.widget_choose_file)), action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && uri != null && (requestCode == ACTION_SIGN || requestCode == ACTION_VERIFY)) {
            Intent intent = new Intent(this, requestCode == ACTION_SIGN ? SignActivity.class : VerifyActivity.class);
            intent.putExtra("mime_type", getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Only the sign screen gets "backtohome".
            if (requestCode == ACTION_SIGN) intent.putExtra("backtohome", true);
            // Passes on the read grant this activity received from the picker, so the target can
            // open the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        // Also runs on cancel or any other result, so this screen never stays open.
        finish();
    }
}
