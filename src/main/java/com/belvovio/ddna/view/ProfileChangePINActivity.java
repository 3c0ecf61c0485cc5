/*
 * Changes the PIN of the profile passed in the "SELECTED_PROFILE" extra. onCreate shows the
 * profile's name, icon and PIN rules, and one shared text watcher runs checkData on each edit, so
 * the button is enabled only for a valid, confirmed new PIN. Tapping it calls changePIN, which
 * disables the screen; for an NFCProfile it first waits for a card, then performChangePin runs a
 * ChangePinTask with the profile and the old and new PINs. The task callback logs an analytics
 * event, reports any error, or on success clears the stored PIN, sets the auth method to "pin" and
 * saves the profile, and finally re-enables the screen.
 */
package com.belvovio.ddna.view;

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
import com.belvovio.ddna.controller.task.ChangePinTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.google.android.material.textfield.TextInputEditText;

public class ProfileChangePINActivity extends TaskPinActivity {

    private TextInputEditText _oldPinText;
    private TextInputEditText _newPinText;
    private TextInputEditText _reNewPinText;

    private Button _changePinButton;

    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_change_pin);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);

        _oldPinText = findViewById(R.id.old_pin);
        _newPinText = findViewById(R.id.new_pin);
        _reNewPinText = findViewById(R.id.renew_pin);
        _changePinButton = findViewById(com.belvovio.uanataca.R.id.unlockPIN);

        EditTextUtils.disablePasteAndCopy(_oldPinText, _newPinText, _reNewPinText);

        // The profile arrives as a Serializable or Parcelable extra under "SELECTED_PROFILE";
        // ProfileSelectionActivity uses the same key when it opens ProfileActionsActivity.
        profile = (Profile) getIntent().getExtras().get("SELECTED_PROFILE");

        View profileLayout = findViewById(com.belvovio.uanataca.R.id.profile_layout);
        profileLayout.setVisibility(View.VISIBLE);

        ((TextView) findViewById(com.belvovio.uanataca.R.id.profile_description_textView)).setText(profile.toString());

        ImageView profileImage = findViewById(com.belvovio.uanataca.R.id.profile_image);
        profileImage.setImageDrawable(profile.getIcon());

        // The profile's PIN rules are placed either above the fields, with the lower label hidden,
        // or in the lower label only, depending on configuration.
        if(ConfigurationManager.showPinConstraintsAboveTextViews(this)) {
            findViewById(com.belvovio.uanataca.R.id.pinConstraintsUp).setVisibility(View.VISIBLE);
            ((TextView) findViewById(com.belvovio.uanataca.R.id.pinConstraintsUp)).setText(profile.pinConstraintsDescription());
            findViewById(com.belvovio.uanataca.R.id.pinConstraintsDown).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(com.belvovio.uanataca.R.id.pinConstraintsDown)).setText(profile.pinConstraintsDescription());
        }

        // One watcher instance is shared by all three fields; it checks on onTextChanged, so the
        // button state follows each keystroke.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        };

        _oldPinText.addTextChangedListener(textWatcher);
        _newPinText.addTextChangedListener(textWatcher);
        _reNewPinText.addTextChangedListener(textWatcher);

        // Called once here so the button starts disabled at alpha 0.3 before the user types
        // anything.
        checkData();

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    public void setupHeader(boolean showHeaderTitle) {
        super.setupHeader(showHeaderTitle);
    }

    /**
     * Enables the button only when the old PIN is non-empty, both new fields are non-empty,
     * profile.validatePin accepts the new PIN, and both copies match. For example, new "1234" and
     * repeat "1243" pass validation but do not match, so the button stays at alpha 0.3 and
     * disabled.
     */
    @Override
    protected void checkData() {
        Boolean bNewPinEnabled = false;

        if( _oldPinText.length()>0 &&
                !_newPinText.getText().toString().equals("") &&
           !_reNewPinText.getText().toString().equals("") &&
           profile.validatePin(_newPinText.getText().toString())
      ) {
            bNewPinEnabled = _newPinText.getText().toString().equals(_reNewPinText.getText().toString());
            bNewPinEnabled &= _newPinText.length() > 0 && _reNewPinText.length()>0;
        }

        if(bNewPinEnabled) {
            _changePinButton.setEnabled(true);
            _changePinButton.setAlpha(1F);
        } else {
            _changePinButton.setEnabled(false);
            _changePinButton.setAlpha(0.3F);
        }
    }

    /**
     * Only the three PIN fields are toggled here; the button's state is left to checkData.
     */
    @Override
    protected void enableControls(boolean enabled) {
        _oldPinText.setEnabled(enabled);
        _newPinText.setEnabled(enabled);
        _reNewPinText.setEnabled(enabled);
    }

    /**
     * message is the progress text shown by the task: the NFC loading text or the generic waiting
     * text.
     */
    private void performChangePin(final String message) {
        ChangePinTask changePinTask = new ChangePinTask(this, message);
        changePinTask.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
            @Override
            public void taskCompleted(AsyncTaskResult<Boolean> result) {
                // The NFC session is torn down first, whatever the outcome, once the card
                // operation has finished.
                if (profile instanceof NFCProfile) {
                    tearDown();
                }

                // For remote profiles the analytics provider is a fixed localized label rather
                // than the account name; success is logged only when there is no exception and the
                // value is a non-null true.
                Bit4Application.log(GAnalyticsEvent.changePIN("com.belvovio.uanataca",
                        (profile instanceof RemoteProfile) ? getString(R.string.analitics_remote_provider) : profile.getName(),
                        result.getException() == null && result.getValue() != null && result.getValue()));

                if (result.getException() != null) {
                    // Errors are reported in three ways: JSON parser errors by their code,
                    // Cryptoki errors by their localized message, and anything else as the generic
                    // cloud error.
                    if(result.getException() instanceof JSONParser.JSONParserException)
                        ErrorMessageManager.showError(ProfileChangePINActivity.this, ((JSONParser.JSONParserException)result.getException()).getCode());
                    else if (result.getException() instanceof CryptokiException)
                        ErrorMessageManager.showErrorMessage(ProfileChangePINActivity.this, result.getException().getLocalizedMessage());
                    else
                        ErrorMessageManager.showError(ProfileChangePINActivity.this, ErrorMessageManager.CLOUD_GENERIC_ERROR);
                } else {
                    if (result.getValue()) {
                        // After a successful change, the PIN stored under profile.toString() is
                        // removed, since it would hold the old PIN, and the auth method is reset
                        // to "pin" before the profile is saved again.
                        PrefUtils.removeStoredPin(profile.toString(), ProfileChangePINActivity.this);
                        profile.setAuthMethod("pin");
                        PrefUtils.saveProfile(profile);
                        showMessage(getString(R.string.change_pin_ok), false);
                        finish();
                    }
                    else
                        showMessage(getString(R.string.change_pin_error), true);
                }

                // Runs on every outcome, including after finish(), so a failed attempt leaves the
                // screen usable for another try.
                enableActivity(true);
            }
        });

        // The order of the arguments is profile, old PIN, new PIN; the repeated PIN is only used
        // by checkData.
        changePinTask.execute(profile, _oldPinText.getText().toString(), _newPinText.getText().toString());
    }

    public void changePIN(View view) {
        // The screen is disabled before any work starts, so the action cannot be started twice
        // while it is running.
        enableActivity(false);

        if(profile instanceof NFCProfile) {
            WaitForNFCTask waitForNFCTask = new WaitForNFCTask(this);
            waitForNFCTask.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
                @Override
                public void onSmartcardDetected(boolean detected) {
                    // If no card is detected the screen is simply re-enabled, and no change is
                    // attempted.
                    if (detected)
                        performChangePin(getString(R.string.nfc_operation_loading));
                    else enableActivity(true);
                }
            });

            waitForNFCTask.execute();
        } else {
            performChangePin(getString(R.string.waiting));
        }
    }
}
