package com.belvovio.ddna.view;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.UnlockPinTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Screen for unlocking the PIN of the profile passed as "SELECTED_PROFILE". The user enters the
 * PUK and types the new PIN twice.
 */
public class ProfileUnlockPINActivity extends TaskPinActivity {

    private TextInputEditText _pukText, _newPinText, _reNewPinText;

    private Button _unlockPinButton;

    private Profile profile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_unlock_pin);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        // Input Text Fields
        _pukText = findViewById(R.id.puk_input);
        _newPinText = findViewById(R.id.new_pin);
        _reNewPinText = findViewById(R.id.renew_pin);
        _unlockPinButton = findViewById(com.belvovio.uanataca.R.id.unlockPIN);

        // Disable paste and copy operations in text fields
        EditTextUtils.disablePasteAndCopy(_pukText, _newPinText, _reNewPinText);


        // Callers must put a Profile under "SELECTED_PROFILE", because everything below
        // dereferences it. Later, the success path persists PrefUtils.getCurrentProfile() rather
        // than this field.
        profile = (Profile) getIntent().getExtras().get("SELECTED_PROFILE");
        findViewById(com.belvovio.uanataca.R.id.profile_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(com.belvovio.uanataca.R.id.profile_description_textView)).setText(profile.toString());
        ((ImageView) findViewById(com.belvovio.uanataca.R.id.profile_image)).setImageDrawable(profile.getIcon());

        // The PIN rules appear either above or below the fields. In the else branch,
        // pinConstraintsDown keeps its layout visibility.
        if (ConfigurationManager.showPinConstraintsAboveTextViews(this)) {
            findViewById(com.belvovio.uanataca.R.id.pinConstraintsUp).setVisibility(View.VISIBLE);
            ((TextView) findViewById(com.belvovio.uanataca.R.id.pinConstraintsUp)).setText(profile.pinConstraintsDescription());
            findViewById(com.belvovio.uanataca.R.id.pinConstraintsDown).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(com.belvovio.uanataca.R.id.pinConstraintsDown)).setText(profile.pinConstraintsDescription());
        }

        //Changing button appearance based on field states.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in any of the three fields re-evaluates whether the unlock
                // button is enabled.
                checkData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        _pukText.addTextChangedListener(textWatcher);
        _newPinText.addTextChangedListener(textWatcher);
        _reNewPinText.addTextChangedListener(textWatcher);

        // A tap outside the fields closes the keyboard if it looks open. Keyboard height is the
        // root height minus the visible frame, the status bar and any soft navigation bar.
        // Example: 2000 root, 1200 visible, 60 status bar, 100 nav bar gives 640, which is above
        // 100, so it counts as open.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Rect r = new Rect();
                final View contentView = findViewById(R.id.fullscreen_content_controls);
                contentView.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentView.getRootView().getHeight();

                int keypadHeight = screenHeight - (r.bottom - r.top) - GraphicUtils.statusBarHeight(getResources());

                if (GraphicUtils.hasSoftNavigationBar(getResources())) {
                    keypadHeight -= GraphicUtils.getNavigationBarHeight(getResources());
                }
                if (keypadHeight > 100) {
                    // keyboard is opened
                    hideKeyboard();
                    showHideKeyboardListener.onHideKeyboard();
                }
            }
        });
        // Runs once before any typing so the button starts disabled and dimmed.
        checkData();
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    public void setupHeader(boolean visible) {
        super.setupHeader(visible);

    }

    /**
     * The button is enabled only when the PUK is non-empty, the new PIN passes
     * profile.validatePin, and both new-PIN fields match exactly. A disabled button is drawn at
     * 30% opacity.
     */
    @Override
    protected void checkData() {
        //Changing button appearance based on field status.
        Boolean flag = false;
        if (_pukText.length() > 0
                && !_newPinText.getText().toString().equals("")
                && !_reNewPinText.getText().toString().equals("")
                && profile.validatePin(_newPinText.getText().toString())) {
            if (_newPinText.getText().toString().equals(_reNewPinText.getText().toString())
                    && _newPinText.length() > 0 && _reNewPinText.length() > 0)
                flag = true;
        }
        if (flag) {
            _unlockPinButton.setEnabled(true);
            _unlockPinButton.setAlpha(1f);
        } else {
            _unlockPinButton.setEnabled(false);
            _unlockPinButton.setAlpha(0.3f);
        }
    }

    /**
     * Only the text fields are toggled here; the button's state is left to checkData.
     */
    @Override
    protected void enableControls(boolean status) {
        _pukText.setEnabled(status);
        _newPinText.setEnabled(status);
        _reNewPinText.setEnabled(status);
    }

    /**
     * Runs the unlock task and maps its result to UI feedback. The task receives the profile, the
     * PUK and the new PIN, in that order.
     */
    private void performUnlockPin(String progressMessage) {
        UnlockPinTask unlockPinTask = new UnlockPinTask(ProfileUnlockPINActivity.this, progressMessage);
        unlockPinTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // For NFC profiles, tearDown runs as soon as the task completes, before the result
                // is looked at, whatever the outcome.
                if (profile instanceof NFCProfile) {
                    tearDown();
                }

                Profile currentProfile = PrefUtils.getCurrentProfile();
                // Remote profiles are logged under a fixed provider string instead of the profile
                // name.
                Bit4Application.log(GAnalyticsEvent.unlockPIN(
                        "com.belvovio.uanataca",
                        currentProfile instanceof RemoteProfile? getString(R.string.analitics_remote_provider) : currentProfile.getName(),
                        result.getException() == null && result.getValue() != null && (Boolean) result.getValue()));

                // JSON parser errors are shown by their code, and Cryptoki errors by their
                // localized message. Any other exception shows the generic cloud error.
                if (result.getException() != null) {
                    if (result.getException() instanceof JSONParser.JSONParserException)
                        ErrorMessageManager.showError(ProfileUnlockPINActivity.this, ((JSONParser.JSONParserException) result.getException()).getCode());
                    else if (result.getException() instanceof CryptokiException) {
                        ErrorMessageManager.showErrorMessage(ProfileUnlockPINActivity.this, result.getException().getLocalizedMessage());
                    } else {
                        ErrorMessageManager.showError(ProfileUnlockPINActivity.this, ErrorMessageManager.CLOUD_GENERIC_ERROR);
                    }
                } else {
                    // With no exception, the value must be a non-null Boolean, since the if below
                    // unboxes it.
                    Boolean unlockResult = (Boolean) result.getValue();


                    // On success, the stored PIN for this profile (keyed by toString) is dropped,
                    // the lock flag is cleared and auth is set to "pin". All of this is saved
                    // before the screen closes.
                    if (unlockResult) {
                        PrefUtils.removeStoredPin(currentProfile.toString(), ProfileUnlockPINActivity.this);
                        currentProfile.setPinLocked(false);
                        currentProfile.setAuthMethod("pin");
                        PrefUtils.saveProfile(currentProfile);
                        showMessage(getString(R.string.unlock_pin_ok), false);
                        finish();
                    } else {
                        showMessage(getString(R.string.unlock_pin_error), true);
                    }
                }
                // Reached on every outcome, including after finish() on success.
                enableActivity(true);
            }
        });
        unlockPinTask.execute(profile, _pukText.getText().toString(), _newPinText.getText().toString());
    }

    /**
     * Click handler for the unlock button. Input is disabled first, and NFC profiles wait for a
     * card before unlocking. Only a detected card starts the unlock task.
     */
    public void UnlockPIN(View view) {
        enableActivity(false);
        if (profile instanceof NFCProfile) {
            WaitForNFCTask task = new WaitForNFCTask(ProfileUnlockPINActivity.this);
            task.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
                @Override
                public void onSmartcardDetected(boolean detected) {
                    if(detected){
                        performUnlockPin(getString(R.string.nfc_operation_loading));
                    }
                }
            });
            task.execute();
        }else {
            performUnlockPin(getString(R.string.waiting));
        }
    }
}
