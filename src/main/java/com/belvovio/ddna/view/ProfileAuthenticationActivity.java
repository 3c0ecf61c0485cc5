/*
 * Collects a username and password, checks them against the cloud through a CertificateTask, and
 * on success stores them as a RemoteProfile. The "layout" intent extra is kept in RLayout and
 * selects one of two modes. When it is -1, the default first-setup layout is used: the "set up
 * later" link is wired and success moves on to MainActivity or country selection. Otherwise the
 * given layout is shown inside the app's tab bar, and success shows a confirmation and finishes
 * back to the caller. Both text watchers feed checkTextFields, which gates the proceed button, and
 * onProceed starts the task whose callback does the saving and the navigation.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CertificateTask;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity;
import com.google.android.material.textfield.TextInputEditText;

public class ProfileAuthenticationActivity extends TaskActivity implements OnKeyboardToggleListener {

    public final static int PROFILE_AUTHENTICATION = 0;

    /**
     * Layout resource id from the "layout" extra, or -1 when none was passed; onCreate, the
     * setupLater wiring and the success callback all branch on -1 to tell first setup from adding
     * a profile inside the app.
     */
    private int RLayout;

    private Button proceed;

    private TextInputEditText userNameField;
    private TextInputEditText passwordField;

    private LinearLayout setupLater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ProfileSelectionActivity passes R.layout.activity_add_profile_from_inapp here, so that
        // path always takes the in-app branch below.
        int layout = getIntent().getIntExtra("layout",-1);
        RLayout = layout;

        if(layout != -1) {
            setContentView(layout);
            // Only the in-app layout gets the bottom navigation, the header and the highlighted
            // tab index 1; the first-setup layout skips all of them.
            injectTabBar(R.id.bottom_navigation, true);
            setupHeader(true);
            hideKeyboard();
            hideNavigationBar();
            highlightNavBarButton(1);
        } else {
            setContentView(R.layout.activity_add_profile);
        }

        userNameField = findViewById(R.id._username);
        passwordField = findViewById(R.id.account_password);
        setupLater = findViewById(R.id.setupLater);
        proceed = findViewById(R.id.addNewProfile);

        // Copy and paste are turned off on both credential fields.
        EditTextUtils.disablePasteAndCopy(userNameField, passwordField);

        // With the last-seen limit on, "set up later" is hidden so a profile has to be entered
        // now; the null check allows layouts that lack this view.
        if (ConfigurationManager.isLastSeenLimitEnabled(this)) {
            if(setupLater != null) {
                setupLater.setVisibility(View.INVISIBLE);
            }
        }

        // Both watchers re-evaluate the proceed button after every edit, so clearing either field
        // disables it again.
        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkTextFields();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkTextFields();
            }
        });

        // The skip link is only wired in first-setup mode, and it uses the same country-selection
        // rule as goToMainOrSelectCountry but sends the user to HomeActivity.
        if(RLayout == -1) {
            setupLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        if (ConfigurationManager.isSelectCountryForcedEnabled(ProfileAuthenticationActivity.this) && ConfigurationManager.isCountrySelectionSupported(ProfileAuthenticationActivity.this)) {
            Intent intent = new Intent(ProfileAuthenticationActivity.this, SelectCountryActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(ProfileAuthenticationActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
                }
            });
        }
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProceed();
            }
        });

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    @Override
    public boolean handleBackPressed() {
        // Focus is cleared and the keyboard and navigation bar are hidden before finishing, so the
        // soft keyboard does not stay over the previous screen; returning true reports the press
        // as handled.
        if (getWindow().getCurrentFocus() != null) {
            getWindow().getCurrentFocus().clearFocus();
        }
        hideKeyboard();
        hideNavigationBar();
        finish();
        return true;
    }

    /**
     * The button is enabled at full opacity only when both fields are non-empty; for example a
     * username with an empty password gives alpha 0.5 and a disabled button.
     */
    private void checkTextFields() {
        this.proceed.setAlpha(!this.userNameField.getText().toString().equals("")&&!this.passwordField.getText().toString().equals("")? 1.0F : 0.5F);
        this.proceed.setEnabled(!this.userNameField.getText().toString().equals("")&&!this.passwordField.getText().toString().equals(""));
    }

    /**
     * Carries a PIN and auth method saved for a previous login over to the new profile. The match
     * uses equalsIgnoreCase, so "Alice" matches a stored "alice". On a match all three LAST_* keys
     * are removed, so the carry-over happens at most once; absent keys read as the "" default.
     */
    private void updateProfileWithStoredInformation(Profile profile) {
        String prevUsername = PrefUtils.getStoredAndDecrypted("LAST_USERNAME","",this);

        if (prevUsername.equalsIgnoreCase(profile.getName())) {
            String pin = PrefUtils.getStoredAndDecrypted("LAST_PIN","",this);
            String authMethod = PrefUtils.getStoredAndDecrypted("LAST_AUTH_METHOD", "", this);
            profile.setAuthMethod(authMethod);
            profile.setPin(pin);
            PrefUtils.remove("LAST_USERNAME",this);
            PrefUtils.remove("LAST_PIN",this);
            PrefUtils.remove("LAST_AUTH_METHOD",this);
        }
    }

    public void onProceed() {

        // A username such as "john doe" is rejected before any network call; only the username is
        // checked for spaces.
        if(userNameField.getText().toString().contains(" ")) {
            showMessage(getString(R.string.invalid_character_in_credentials), true);
        }
        else {
            //create a temp cloud profile with given username and password
            final Profile profile = new RemoteProfile(userNameField.getText().toString(), passwordField.getText().toString());

            //verify given credentials with cloud service
            CertificateTask certificateTask = new CertificateTask(this, getString(R.string.waiting));
            // The listener has to be set before execute, because it receives the verification
            // result and does all the saving and navigation.
            certificateTask
                    .setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
                        @Override
                        public void taskCompleted(AsyncTaskResult<Boolean> result) {
                            Exception error = result.getException();

                            if (error != null) {
                                // JSON parser failures are mapped to a message through their error
                                // code; every other exception, including
                                // InvalidCredentialsException, shows its own message as an error.
                                if (error instanceof JSONParser.JSONParserException) {
                                    ErrorMessageManager.showError(
                                            ProfileAuthenticationActivity.this, ((JSONParser.JSONParserException) error).getCode());
                                } else if (error instanceof InvalidCredentialsException) {
                                    showMessage(error.getMessage(), true);
                                } else {
                                    showMessage(error.getMessage(), true);
                                }
                            }
                            else {
                                // True means the cloud accepted the credentials; false, with no
                                // exception, shows the generic profile_add_error.
                                if(result.getValue())
                                {
                                    //carry over the PIN and auth method stored for the same user
                                    if(ConfigurationManager.isLastSeenLimitEnabled(ProfileAuthenticationActivity.this) && !ConfigurationManager.isMultipleProfilesSupported(ProfileAuthenticationActivity.this))
                                        updateProfileWithStoredInformation(profile);

                                    // The profile is saved after any carry-over so that the stored
                                    // copy already holds the PIN and auth method; after that,
                                    // configuration is marked done and the last-seen time is
                                    // refreshed.
                                    PrefUtils.saveProfile(profile);
                                    PrefUtils.setShouldConfigure(false);
                                    PrefUtils.updateLastSeen();
                                    Logger.debug("### in ProfileAuthenticationActivity auth session started");
                                    Logger.debug("### hasProfiles: " + PrefUtils.hasProfiles());

                                    // Navigation and messages are posted to the UI thread so they
                                    // run there whichever thread delivers the task callback.
                                    ProfileAuthenticationActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        if(RLayout == -1) {
                                        Logger.debug("### start MainActivity");
                                        goToMainOrSelectCountry();
                                    } else {
                                        showMessage(getString(R.string.profile_configured_successfully)+"\n"+getString(R.string.profile_successfully_configured_desc),false,true);
                                        // In in-app mode the activity returns RESULT_CANCELED to
                                        // its caller even on success, after showing the
                                        // confirmation message.
                                        ProfileAuthenticationActivity.this.setResult(RESULT_CANCELED);
                                        finish();

                                    }
                                }
                            });
                                } else {
                                    showMessage(getString(R.string.profile_add_error), true);
                                }
                            }
                        }
                    });
            certificateTask.execute(profile);
        }
    }

    @Override
    public void onKeyboardShown(int heightDifference) {
    }

    @Override
    public void onKeyboardHidden() {
        // The navigation bar is hidden again each time the soft keyboard closes.
        hideNavigationBar();
    }
    /**
     * Goes to country selection only when forcing is enabled and country selection is supported,
     * and to MainActivity otherwise; finish() removes this screen from the back stack in both
     * cases.
     */
    public void goToMainOrSelectCountry() {
        if (ConfigurationManager.isSelectCountryForcedEnabled(this) && ConfigurationManager.isCountrySelectionSupported(this)) {
            Intent intent = new Intent(this, SelectCountryActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Takes the clicked View, the signature android:onClick handlers use, and looks up the URL by
     * resource name at runtime; an empty string means no sign-up page, so nothing is opened.
     */
    public void goToSignUp(View view) {
        String packageName = this.getPackageName();
        String url = this.getString(this.getResources().getIdentifier("registration_url", "string", packageName));
        if (!url.isEmpty()) {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            startActivity(launchBrowser);
        }
    }

    /**
     * Works the same way as goToSignUp, using the "forgot_password_url" resource.
     */
    public void goToForgotPassword(View view) {
        String packageName = this.getPackageName();
        String url = this.getString(this.getResources().getIdentifier("forgot_password_url", "string", packageName));
        if (!url.isEmpty()) {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            startActivity(launchBrowser);
        }
    }
}
