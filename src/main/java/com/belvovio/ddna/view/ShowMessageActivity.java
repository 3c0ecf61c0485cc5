/*
 * Result screen showing a success or error title and message taken from the ERROR and MESSAGE
 * intent extras. Success adds a fixed OK line before the message and uses the success color; an
 * error uses the alternative color and the error button background. Back either goes home when the
 * backtohome extra is true, or returns RESULT_OK or RESULT_CANCELED with a goHome flag to the
 * caller, then finishes.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.core.R;

/**
 * Show Message Activity.
 *
 */
public class ShowMessageActivity extends BaseActivity {
    /**
     * Extra keys shared with callers; only ERROR_STATE, MESSAGE and BACK_TO_HOME are read here.
     */
    public static final String ERROR_STATE = "ERROR";
    public static final String MESSAGE = "MESSAGE";
    public static final String SIGNED_FILE_PATH = "SIGNED_FILE_PATH";
    public static final String TIMESTAMPED_FILE_PATH = "TIMESTAMPED_FILE_PATH";
    public static final String TIMESTAMPED_SOURCE_FILE_PATH = "TIMESTAMPED_SOURCE_FILE_PATH";
    public static final String SHARE_TIMESTAMPED_FILE = "SHARE_TIMESTAMPED_FILE";
    public static final String SHARE_SIGNED_FILE = "SHARE_SIGNED_FILE";
    public static final String BACK_TO_HOME = "backtohome";

    private Boolean error = null;
    private String message = null;

    private Boolean backToHome = false;

    @Override
    public void setupHeader(boolean visible){
        super.setupHeader(visible);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_show_message);
        TextView mTitleView = (TextView) findViewById(R.id.title);
        TextView mcontentView = (TextView) findViewById(R.id.messageTextView);

        // Callers must supply ERROR as a Boolean, since the branch below unboxes it.
        error = (Boolean) getIntent().getExtras().get(ERROR_STATE);
        message = (String) getIntent().getExtras().get(MESSAGE);

        Button button = (Button) findViewById(R.id.backButton);

        setupHeader(true);

        if(getIntent().hasExtra(BACK_TO_HOME)){
            backToHome = (Boolean) getIntent().getExtras().get(BACK_TO_HOME);
        }

        // A missing message becomes empty, so a success shows just the OK line followed by an
        // empty line.
        if (message == null) {
            message = "";
        }

        if (error) {
            mTitleView.setText(R.string.title_activity_show_message_KO);
            mTitleView.setTextColor(getResources().getColor(R.color.colorAlternative));
            button.setBackgroundResource(R.drawable.button_error_with_radius);
        } else {
            mTitleView.setText(R.string.title_activity_show_message_OK);
            mTitleView.setTextColor(getResources().getColor(R.color.success_color));
            message = getString(R.string.activity_show_message_OK) + "\n" + message;
        }
        // Changing the content of the message
        mcontentView.setText(message);

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume so the navigation bar is hidden again after the screen returns
        // to the foreground.
        hideNavigationBar();
    }

    @Override
    public void onBackPressed(View v) {
        // Navigate on when the caller asked to go back to home, otherwise return the result
        if(backToHome){
            navigateToActivity();
        }else {
            Intent returnIntent = new Intent();
            // goHome and the result code follow the same flag: a success gives RESULT_OK with
            // goHome true, an error gives RESULT_CANCELED with goHome false.
            returnIntent.putExtra("goHome", !this.error);
            setResult(this.error ? RESULT_CANCELED : RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    public boolean navigateToActivity(){
        return super.navigateToActivity();
    }

    /**
     * The empty body makes the home action do nothing on this screen.
     */
    @Override
    public void goToHome(View view) {

    }
}
