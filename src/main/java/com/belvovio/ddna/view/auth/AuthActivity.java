/*
 * Lets the user pick a stored profile, or a profile and certificate pair, and authenticate with a
 * PIN, fingerprint plus PIN, or fingerprint alone with a PIN saved for that profile. The chosen
 * profile is then returned as the activity result, and the typed text is passed to a serializable
 * listener supplied in the intent. onCreate fills the spinner, records each profile's starting
 * auth method, builds the fingerprint dialog and then the tab host. Each tab change writes the
 * method to shared preferences and to the selected profile and sets the fingerprint gate that the
 * submit button, the keyboard Done key and the OTP dialog all check before calling submitPIN.
 * Bluetooth discovery turns matching device profiles on or off and reloads the spinner.
 */
package com.belvovio.ddna.view.auth;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.BluetoothScanner;
import com.belvovio.ddna.controller.ProfileComparator;
import com.belvovio.ddna.controller.adapter.CustomBaseAdapter;
import com.belvovio.ddna.controller.adapter.ProfileAdapter;
import com.belvovio.ddna.controller.adapter.ProfileCertificateAdapter;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.extensions.ModelsUtils;
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.EditTextUtils;
import com.belvovio.ddna.controller.utils.FingerprintUiHelper;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.JSONParser;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SignCloudServerUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.listeners.OnKeyboardToggleListener;
import com.belvovio.ddna.model.DeviceProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.auth.adapters.KeyboardActionAdapter;
import com.google.android.material.textfield.TextInputEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthActivity extends TaskActivity implements FingerprintUiHelper.Callback, BluetoothScanner.BluetoothScannerObserver, OnKeyboardToggleListener, KeyboardActionAdapter.OnProfileClickedListener {

	/**
	 * Intent extra key for the OnRequestPinListener; onCreate reads the same literal text.
	 */
	public static final String PINLISTENER = "PINLISTENER";
	/**
	 * Same text as the result extra key that submitPIN uses for the chosen profile.
	 */
	public static final String PROFILE = "profile";
	/**
	 * Same text as the shared preference key that holds the current tab tag.
	 */
	public static final String SIGNAUTHMETHOD = "signauthmethod";

	private Spinner profilesSpinner;
	private CustomBaseAdapter spinnerAdapter;
	private SharedPreferences prefs;

	private final String LOG_TAG = "AuthActivity";
	private TextView subjectTextSelected, issuerTextSelected;
	/**
	 * Index-aligned with oldAuthMethods, so entries must not be reordered, added or removed after
	 * onCreate.
	 */
	private List<Profile> profiles = new ArrayList<>();
	/**
	 * Null means no OTP has been entered yet; submitPIN asks for one while it is null and the
	 * profile needs it.
	 */
	private String otp = null;
	/**
	 * Auth method of each profile at start, at the same index as in profiles; submitPIN attaches
	 * it as the old method.
	 */
	private ArrayList<String> oldAuthMethods;
	private OnRequestPinListener requestPinListener = null;
	private TextInputEditText pin = null;
	/**
	 * True when the activity was not started for a result; it selects client-authentication
	 * certificates instead of signing ones.
	 */
	boolean isClientAuthenticationRequested;
	/**
	 * Set on every tab change; while true and no fingerprint has succeeded, only a non touch_pin
	 * method with a typed PIN can submit.
	 */
	private boolean needBiometricAuth = false;

	/**
	 * Set by onAuthenticated and never cleared, so one successful fingerprint lifts the gate for
	 * every tab for the rest of this activity.
	 */
	private boolean alreadyBiometricAuthenticatedOnce = false;

	private FingerprintUiHelper mFingerprintUiHelper;
	private Boolean showDialogFromOK = false;
	private TabHost tabhost = null;
	private TextView submit = null;
	/**
	 * Stays false before API 23, without the permission, or with no enrolled fingerprint; tabs 1
	 * and 2 are disabled while false.
	 */
	private Boolean canUseFingerprint = false;
	private CustomProgressDialog progressDialog = null;
	private AlertDialog fingerprintDialog;
    private final Intent bleScanner = new Intent();

    private RecyclerView keyboardActions;
    private KeyboardActionAdapter keyboardActionAdapter;
    /**
     * Computed by updateKeyboardActionsWithStoredPin and read by onKeyboardShown to decide whether
     * to lift the action row.
     */
    private boolean mustShowKeyboardActions = false;
    /**
     * True only when the activity was started for a result with a profile in the intent; submitPIN
     * then proceeds even when no certificate is found.
     */
    boolean isAddingANewProfile = false;

    @Override
    public void setupHeader(boolean showBackIcon) {
        super.setupHeader(showBackIcon);
    }

    /**
     * The toolbar up arrow goes through onBackPressed so the listener still receives onCancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signauth);

        setupHeader(true);

        keyboardActions = findViewById(R.id.keyboardActions);
        keyboardActions.setHasFixedSize(true);

        keyboardActions.setLayoutManager(new LinearLayoutManager (this, RecyclerView.HORIZONTAL, false));

        keyboardActionAdapter = new KeyboardActionAdapter(this);
        keyboardActionAdapter.setListener (AuthActivity.this);
        keyboardActions.setAdapter(keyboardActionAdapter);

        // Starting with no OTP makes the first submit for a profile that needs one open the OTP
        // request.
        otp = null;
        addKeyboardToggleListener (this);

        Intent intent = getIntent();

        /**
         * If the intent does not contain the boolean tab_bar, we must add the tab bar
         * manually.
         */
        if (!intent.getBooleanExtra("tab_bar", false)) {
            injectTabBar(R.id.bottom_navigation, true);
        }

        // getCallingActivity is null when the activity was opened with startActivity rather than
        // startActivityForResult.
        isClientAuthenticationRequested = (this.getCallingActivity() == null);

		// When the extra is missing the listener stays null, so onAccept and onCancel only log or
		// do nothing.
		if ((requestPinListener = (OnRequestPinListener) intent.getSerializableExtra ("PINLISTENER")) == null) {
			Logger.debug(LOG_TAG, "Error PINLISTENER not instance of OnRequestPinListener");
		}

		// submitPIN reads the method back from this same preferences file.
		prefs = this.getSharedPreferences("bit4idddna", Context.MODE_PRIVATE);

		pin = findViewById(R.id.pin);
		submit = findViewById(R.id.submit_pin);

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The button submits when no fingerprint is pending, when one already succeeded,
				// or when the method is not touch_pin and a PIN is typed. On the touch_pin tab
				// before any fingerprint, a click does nothing; on the touch tab with a typed PIN
				// it submits.
				if(!needBiometricAuth || alreadyBiometricAuthenticatedOnce || (getCurrentSelectedProfile().getAuthMethod() != null && !getCurrentSelectedProfile().getAuthMethod().equals("touch_pin") && !pin.getText().toString().isEmpty()))
				    submitPIN ();

			}
		});

		EditTextUtils.disablePasteAndCopy (pin);

		profilesSpinner = findViewById(R.id.spinner);
		// The multiple-certificate adapter holds Pair(profile, certificate) items and the other
		// holds profiles; getCurrentSelectedProfile and getCurrentSelectedCertificate cast the
		// spinner items to match.
		spinnerAdapter = createCertificatesAdapter();
		profilesSpinner.setAdapter (spinnerAdapter);


		// A profile passed under this key becomes the only entry; otherwise all stored profiles
		// are listed.
		if ((intent.getExtras() != null) && intent.hasExtra("DigitalDNA-")) {
		    profiles.add((Profile) intent.getExtras().get("DigitalDNA-"));
        } else {
            profiles = PrefUtils.loadProfiles();
        }

		oldAuthMethods = new ArrayList<>();

		// Save a copy of the auth methods of each profile.
		for (Profile p : profiles)
			oldAuthMethods.add(p.getAuthMethod());

		// Run after oldAuthMethods is filled so the snapshot holds the methods the profiles had at
		// load time.
		loadCertificates (profiles);

		final Profile currentProfile = getCurrentSelectedProfile();
        if (currentProfile != null) {
        	// updateKeyboardActionsWithStoredPin calls getAuthMethod on the selected profile
        	// whenever some touch profile has a stored PIN.
        	updateKeyboardActionsWithStoredPin();
        }

        if (isClientAuthenticationRequested) {
			// finish() does not end onCreate; the remaining setup still runs before the activity
			// closes.
			if (!PrefUtils.hasProfilesWithAuthCertificate()) {
				this.finish();
				this.showMessage(getString(R.string.no_profile_found), true);
			}
		} else {
			if (!this.getIntent().hasExtra("DigitalDNA-")) {
				if (!PrefUtils.hasProfilesWithSignCertificate()) {
					this.finish();
					this.showMessage(getString(R.string.no_profile_found), true);
				}
			} else {
				// A profile being added skips the certificate-presence check, both here and in
				// submitPIN.
				isAddingANewProfile = true;
			}
        }

		// createFingerprintDialog has not run yet, so canUseFingerprint is still false here. The
		// stored method is therefore written as "pin" on every create, until a tab change
		// overwrites it.
		if (!canUseFingerprint) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("signauthmethod", "pin");
			editor.apply();
		}

		try {
			// Only the multiple-certificate adapter holds Pair items; for any other item type or
			// an empty list the exception is swallowed and the detail texts keep their layout
			// values.
			CryptokiCertificate certificate = (CryptokiCertificate) ((Pair) profilesSpinner.getItemAtPosition(0)).second;
			subjectTextSelected = findViewById(R.id.subject_text);
			subjectTextSelected.setText(certificate.getSubjectName());
			issuerTextSelected = findViewById(R.id.issuer_text);
			issuerTextSelected.setText(certificate.getIssuerName());
		} catch (Exception e) { }

		pin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// An empty field always disables and dims the button.
				if (charSequence.toString().equals("")) {
					submit.setEnabled(false);
					submit.setAlpha(0.5f);
					submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
				} else {
					// Non-empty text still leaves the button disabled if the selected profile is
					// not enabled.
					changeHighlightSubmitButton();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {}
		});

		// When the spinner selection changes, refresh the submit button, the auth tab and the certificate details.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// With an empty field the button stays disabled and is not re-evaluated here.
				if (!pin.getText().toString().equals("")) {
					changeHighlightSubmitButton();
				}

				Profile currentProfile = getCurrentSelectedProfile();
				// Moves to the profile's tab, which fires onTabChanged when the tab actually
				// changes.
				updateCurrentProfileSelection(currentProfile);
				updateKeyboardActionsWithStoredPin();

				try {
					CryptokiCertificate certificate = (CryptokiCertificate) ((Pair) profilesSpinner.getSelectedItem()).second;

					subjectTextSelected = findViewById(R.id.subject_text);
					subjectTextSelected.setText(certificate.getSubjectName());

					issuerTextSelected = findViewById(R.id.issuer_text);
					issuerTextSelected.setText(certificate.getIssuerName());
				} catch (Exception e) { }
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		};
		profilesSpinner.setOnItemSelectedListener(listener);

		FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());

		// The fingerprint dialog, and with it canUseFingerprint, exists only from API 23. It must
		// be built before configureAuthenticationMethodsTab, which disables tabs 1 and 2 based on
		// that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	createFingerprintDialog();

        // Sets the initial button state before any typing; the listener above keeps it current
        // afterwards.
        if (pin.getText().toString().equals("")) {
            submit.setEnabled(false);
			submit.setAlpha(0.5f);
			submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
        } else {
        	pin.setEnabled(true);
        }

		pin.setOnEditorActionListener(new TextView.OnEditorActionListener () {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Done submits only when the button is enabled and the same fingerprint gate as
				// the button allows it.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (submit.isEnabled()){

						if(!needBiometricAuth || alreadyBiometricAuthenticatedOnce || (getCurrentSelectedProfile().getAuthMethod() != null && !getCurrentSelectedProfile().getAuthMethod().equals("touch_pin") && !pin.getText().toString().isEmpty())){

						    // Returning true consumes the Done action; otherwise the keyboard
						    // keeps its default handling.
						    handled = true;

							submitPIN ();

						}
					}
				}

				return handled;
			}
		});

		// Instantiate all the Bluetooth resources.
        if (ConfigurationManager.getBluetoothSupport(this)) {

            bleScanner.setPackage(this.getPackageName());

            this.enableBluetooth();
            // Registered so onDeviceDiscovered receives scan results; onDestroy removes it under
            // the same configuration check.
            BluetoothScanner.addObserver(this);
            this.startScanner();
        }

		configureAuthenticationMethodsTab();
	}

	/**
	 * Returns the profiles whose method is touch and that have a PIN stored under their toString
	 * key. For example, with A (touch, PIN stored), B (touch, none) and C (pin), only A is
	 * returned. These become the shortcut chips above the keyboard.
	 */
	private List<Profile> loadKeyboardActions (List<Profile> profiles) {

	    List <Profile> res = new ArrayList <> ();
        for (Profile profile : profiles) {
            if (profile.getAuthMethod() != null) {
                if ("touch".equals(profile.getAuthMethod())) {
                    if (PrefUtils.getStoredPin(profile.toString(), null, this) != null) {
                        res.add (profile);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Shows the chip row only when at least one chip exists and the selected profile itself uses
     * touch. The keyboard is opened 200 ms later so the focus request has taken effect first.
     */
    private void updateKeyboardActionsWithStoredPin() {

        List <Profile> profiles = this.loadKeyboardActions(this.profiles);
        keyboardActionAdapter.setProfiles(profiles);

        mustShowKeyboardActions = profiles.size() > 0 && getCurrentSelectedProfile().getAuthMethod() != null && getCurrentSelectedProfile().getAuthMethod().equals("touch");

        if (mustShowKeyboardActions) {
            pin.requestFocus();
            pin.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, 200);

            keyboardActions.setVisibility(View.VISIBLE);
        } else {
            keyboardActions.setVisibility(View.GONE);
        }
    }

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void createFingerprintDialog () {

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_fingerprint, null);
		FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);
		Vibrator vibrator = (Vibrator)getSystemService (Context.VIBRATOR_SERVICE);

		mFingerprintUiHelper = new FingerprintUiHelper(
				fingerprintManager, vibrator,
				(ImageView) dialogView.findViewById(R.id.fingerprint_icon),
				(TextView) dialogView.findViewById(R.id.fingerprint_status), this);

		// Before even creating the dialog, check if the fingerprint manager is set
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

			if (fingerprintManager == null) {
				findViewById(R.id.nofingerprintmanager).setVisibility(View.VISIBLE);
			} else {
				if (!fingerprintManager.isHardwareDetected()) {
					findViewById(R.id.nofingerprinthardware).setVisibility(View.VISIBLE);
				} else {
					if (!fingerprintManager.hasEnrolledFingerprints()) {
						//User cannot use fingerprint
						findViewById(R.id.nofingerprints).setVisibility(View.VISIBLE);
					} else {
						// This is the only place canUseFingerprint becomes true. It needs
						// permission, hardware and at least one enrolled fingerprint.
						canUseFingerprint = true;
					}
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setView(dialogView)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancelling clears the typed PIN, then onError either leaves the activity
						// or falls back to the pin tab, depending on the method.
						pin.setText("");
						onError();
					}
				});

		fingerprintDialog = builder.create();


		fingerprintDialog.setCancelable(false);
		fingerprintDialog.setOnShowListener(new DialogInterface.OnShowListener () {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Listening starts on every show, so reopening the dialog resumes the sensor.
				mFingerprintUiHelper.startListening(AuthActivity.this);
			}
		});

		fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener () {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Stopping here releases the sensor no matter which path closed the dialog.
				mFingerprintUiHelper.hideErrorDialog();
				mFingerprintUiHelper.stopListening();
			}
		});
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void configureAuthenticationMethodsTab() {

		tabhost = findViewById(R.id.authTabHost);
		tabhost.setup();

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String s) {

				GraphicUtils.setTabhostGraphics(AuthActivity.this, tabhost);

				SharedPreferences.Editor editor = prefs.edit();
				// submitPIN reads this value back and returns it as current_method.
				editor.putString("signauthmethod", tabhost.getCurrentTabTag());
				editor.apply();

				Profile profile = getCurrentSelectedProfile();

				if (profile != null) {

				    String tab = tabhost.getCurrentTabTag ();

                    /* The pin tab never needs a fingerprint; the other tabs need one until the
                     * user has authenticated once. The touch tab only asks for it when no PIN
                     * is stored for the selected profile.
					 */

					if (tab.equals ("pin")) {
						needBiometricAuth = false;
					} else {
						// For example, on touch_pin before any fingerprint this is true; after
						// onAuthenticated it stays false on every tab.
						needBiometricAuth = !alreadyBiometricAuthenticatedOnce;
					}

					if (tab.equals ("touch")) {
						// With a PIN already stored, the dialog is not opened here; the keyboard
						// chip opens it through onProfileClicked instead.
						if (needBiometricAuth && PrefUtils.getStoredPin(profile.toString(), null, AuthActivity.this) == null) {
							fingerprintDialog.show ();
						}
					} else if (tab.equals ("touch_pin")) {
						if (needBiometricAuth) {
							fingerprintDialog.show ();
						}
					}

					// Only the in-memory profile changes here; the method it started with stays in
					// oldAuthMethods.
					profile.setAuthMethod(tab);
				}

			}
		});

		Profile profile = getCurrentSelectedProfile();
		String oldMethod;

		// A profile with no method, or no selection at all, opens on the pin tab.
		if (profile != null && profile.getAuthMethod() != null)
			oldMethod = profile.getAuthMethod();
		else
			oldMethod = "pin";

		TabHost.TabSpec spec =tabhost.newTabSpec("pin");
		spec.setContent(R.id.authtab1);
		spec.setIndicator(getString(R.string.pin));
		tabhost.addTab(spec);
		if (oldMethod.equals("pin"))
			tabhost.setCurrentTab(0);

		spec = tabhost.newTabSpec("touch_pin");
		spec.setContent(R.id.authtab2);
		spec.setIndicator(getString(R.string.touchid_and_pin));
		tabhost.addTab(spec);
		// A disabled indicator ignores taps, so the user cannot open it even though a click
		// listener is set later.
		if (!canUseFingerprint)
			tabhost.getTabWidget().getChildAt(1).setEnabled(false);
		// Without usable fingerprints the disabled touch_pin tab is not opened; the pin tab stays.
		if (oldMethod.equals("touch_pin") && canUseFingerprint)
			tabhost.setCurrentTab(1);

		spec = tabhost.newTabSpec("touch");
		spec.setContent(R.id.authtab3);
		spec.setIndicator(getString(R.string.touchid));
		tabhost.addTab(spec);
		if (!canUseFingerprint)
			tabhost.getTabWidget().getChildAt(2).setEnabled(false);
		if (oldMethod.equals("touch"))
			tabhost.setCurrentTab(2);

		GraphicUtils.setTabhostGraphics(this, tabhost);

		// Greys out both fingerprint tabs, overriding the look that setTabhostGraphics has just
		// applied.
		if (!canUseFingerprint) {
			tabhost.getTabWidget().getChildAt(1).setBackground(getDrawable(R.drawable.segmented_control_disabled));
			tabhost.getTabWidget().getChildAt(2).setBackground(getDrawable(R.drawable.segmented_control_disabled));

			((TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.colorDarkAccent));
			((TextView) tabhost.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.colorDarkAccent));
			tabhost.getTabWidget().getChildAt(1).setAlpha(0.5f);
			tabhost.getTabWidget().getChildAt(2).setAlpha(0.5f);
		}

		tabhost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!tabhost.getCurrentTabTag().equals("pin")) {

					if (tabhost.getCurrentTabTag().equals("touch")) {

                        /* Leaving the touch tab discards the PIN stored for the selected profile. */
						Profile profile = getCurrentSelectedProfile();

						if (profile != null) {
						    // The field is cleared only when a stored PIN existed, so that the PIN
						    // auto-filled on the touch tab is not carried over to another method.
						    if (PrefUtils.getStoredPin(profile.toString(), null, AuthActivity.this) != null) {
						        pin.setText("");
								PrefUtils.removeStoredPin(profile.toString(), AuthActivity.this);
								updateKeyboardActionsWithStoredPin();
							}
						}
					}

					// Switching by tag fires onTabChanged, which saves the new method and
					// recomputes the fingerprint gate.
					tabhost.setCurrentTabByTag("pin");
				}
			}
		});
		tabhost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!tabhost.getCurrentTabTag().equals("touch_pin")) {

					if (tabhost.getCurrentTabTag().equals("touch")) {

						/* Leaving the touch tab discards the PIN stored for the selected profile. */
						Profile profile = getCurrentSelectedProfile();

						if (profile != null) {
                            if (PrefUtils.getStoredPin(profile.toString(), null, AuthActivity.this) != null) {
                                pin.setText("");
                                PrefUtils.removeStoredPin(profile.toString(), AuthActivity.this);
                                updateKeyboardActionsWithStoredPin();
                            }
                        }
					}

					tabhost.setCurrentTabByTag("touch_pin");
				}
			}
		});
	}

	/**
	 * Called when touch or touch-pin authentication are successful.
	 */
	@Override
	public void onAuthenticated () {

		// From here on, onTabChanged computes needBiometricAuth as false for every tab, so the
		// submit gate is open.
		alreadyBiometricAuthenticatedOnce = true;
		if (fingerprintDialog != null) fingerprintDialog.dismiss();
		mFingerprintUiHelper.hideErrorDialog();

		// On the touch tab with a stored PIN, the PIN is filled in and submitted at once; without
		// one, the user types it and submits through the now-open gate.
		if (tabhost.getCurrentTabTag().equals("touch")) {
			//stored pin?
			Profile currentProfile = getCurrentSelectedProfile();
			if (PrefUtils.getStoredPin(currentProfile.toString(), null, this) != null) {
				pin.setText(PrefUtils.getStoredPin(currentProfile.toString(), null, this));
				submitPIN();
			}
		}
	}

	@Override
	public void onError () {

		Profile profile = getCurrentSelectedProfile();

        mFingerprintUiHelper.hideErrorDialog();

        if(profile.getAuthMethod().equals("touch_pin")) {
        	onBackPressed();
		} else if (profile.getAuthMethod().equals("touch")) {

        	boolean hasStoredPin =  PrefUtils.getStoredPin(profile.toString(), null, this) != null;

        	if (!hasStoredPin)
        		tabhost.setCurrentTabByTag("pin");
		}

		Logger.error("Fingerprint","error");
	}

	/**
	 * Either starts an OTP request and returns, or validates the PIN, sets the result and
	 * finishes. The PIN is the typed text or, if the field is empty, the profile's saved PIN; when
	 * both are empty only the pin_required message is shown.
	 */
	public void submitPIN () {

		Profile profile = getCurrentSelectedProfile();

        /**
         * If the selected profile requires OTP and it hasn't been entered yet, request it through
         * a dialog.
         */
		if (ModelsUtils.needOtp (profile) && otp == null) {
		    // The OTP dialog's OK button sets otp and calls submitPIN again, which then takes the
		    // else branch.
		    requestOtp();
        } else {
            Bundle extras = getIntent().getExtras ();
            String p = pin.getText().toString().equals("") ? profile.getPin() : pin.getText().toString();
            final Intent result = new Intent ();

            if ((p != null) && !p.isEmpty()) {

                String currentMethod = getSharedPreferences("bit4idddna", Context.MODE_PRIVATE).getString("signauthmethod", "pin");

				hideKeyboard();
				// The result is set before finish is posted so the caller receives PIN_SUBMITTED.
				setResult(Constants.PIN_SUBMITTED, result);

				if (ConfigurationManager.isMultipleCertsSupported(this))
					profile.setSelectedCertificate(getCurrentSelectedCertificate());

				/* Attach the auth method the profile had when the activity was opened. */

                for (Profile p1 : profiles) {

                    // For example, with profiles [A, B], oldAuthMethods [pin, touch] and B
                    // switched to touch_pin, B gets touch as its old method.
                    if (p1.toString().equals(profile.toString())) {
                        profile.setOldAuthMethod(oldAuthMethods.get(profiles.indexOf(p1)));
                    }
				}

				/* In any case we must update the profile pin. */
				profile.setPin(p);

				/* In any case we must update the current OTP. */
				profile.setCurrentOtp(otp);
				boolean atLeastOneCertificateFound = false;

				// A certificate chosen in the spinner counts first; otherwise the auth or sign
				// certificate is checked according to the mode, and a CryptokiException counts as
				// not found.
				if (profile.getSelectedCertificate() != null) {
				    atLeastOneCertificateFound = true;
				} else {
					if(isClientAuthenticationRequested) {
						try {

							if (profile.getAuthCertificate() != null)
								atLeastOneCertificateFound = true;

						} catch (CryptokiException e) {
							e.printStackTrace();
						}
					} else {
						try {
							if (profile.getSignCertificate() != null) {
								atLeastOneCertificateFound = true;
							}

						} catch (CryptokiException e) {
							e.printStackTrace();
						}
					}
				}

				if (!atLeastOneCertificateFound && !isAddingANewProfile) {
                    this.showMessage (getString(R.string.DigitalSignatureCertificateNotFound), true);
                } else {

                    PrefUtils.setCurrentProfile(profile);

                    result.putExtra("current_method", currentMethod);
                    result.putExtra("profile", profile);

                    if (extras != null) {
                        // The caller's extras are copied in afterwards, so a caller key named
                        // current_method or profile replaces the value set above.
                        result.putExtras(extras);
                    }

                    // finish is posted to the UI thread, so onAccept below still runs before the
                    // activity closes.
                    runOnUiThread (new Runnable() {
                        @Override
                        public void run() {
                            AuthActivity.this.finish();
                        }
                    });

                    // Receives the field text, which is empty when p came from the profile's saved
                    // PIN.
                    onAccept (pin.getText().toString());
                }
            } else {
                this.showMessage(getString(R.string.pin_required), true);
            }

            // Closes the fingerprint dialog after any attempt, including a failed one.
            if (fingerprintDialog != null) fingerprintDialog.dismiss();
        }

	}

	/**
	 * Shows a modal progress dialog and calls generateOtp off the UI thread with the profile's
	 * name and password. A non-null result opens the OTP entry dialog on the UI thread; a null
	 * result or a parse error leaves otp null, so the next submit asks again. The finally block
	 * always removes the progress dialog.
	 */
	private void requestOtp () {

	    // Clears any earlier code so a stale OTP is never sent with this request.
	    otp = null;

		// Closes a dialog left open by an earlier request before replacing the reference.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = new CustomProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.requesting_otp));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread (new Runnable() {
			public void run() {
                // The selected profile is used, or else the first saved profile. Either one must be
                // a RemoteProfile for the cast to hold.
                RemoteProfile profile = (RemoteProfile) getCurrentSelectedProfile();

                if (profile == null)
                    profile = (RemoteProfile) PrefUtils.loadProfiles().get (0);

			    try {
                    final GenerateOtpModel data = SignCloudServerUtils.generateOtp(AuthActivity.this, profile.getName(), profile.getPassword());

                    if (data != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showRequestingOtpDialog(data);
                            }
                        });
                    }
                } catch (JSONParser.JSONParserException e) {
                    e.printStackTrace ();
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) { }
                        }
                    });
                }
			}
		}).start();
    }

    /**
     * Asks for the OTP code, wording the message for an authenticator app or for an SMS sent to
     * the number carried in data.
     */
    private void showRequestingOtpDialog (GenerateOtpModel data) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.request_otp_dialog, null, false);
        final EditText editText = view.findViewById(R.id.editTextEnterOtp);
        TextView textView = view.findViewById(R.id.textViewMessage);

        if (ConfigurationManager.isGoogleAuthenticatorSupportedForOtp(this))
            textView.setText(getString(R.string.otp_label_google_authenticator));
        else
            textView.setText(String.format(getString(R.string.an_sms_with_the_code_otp_has_been_sent_to_the_number), data.getAdditionalData().getNumber()));

        EditTextUtils.disablePasteAndCopy (editText);

        alertDialog.setView(view).setCancelable (false).setTitle (R.string.enter_otp).setPositiveButton (R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry leaves otp null and just closes the dialog; the next submit
                // requests a new code.
                if (editText.length() > 0) {
                    otp = editText.getText().toString();

                    /* Submit if no fingerprint check is pending, or if the method is not touch_pin
                     * and some pin has been typed. */

                    if((!needBiometricAuth || alreadyBiometricAuthenticatedOnce || (getCurrentSelectedProfile().getAuthMethod() != null && !getCurrentSelectedProfile().getAuthMethod().equals("touch_pin") && !pin.getText().toString().isEmpty())))
                        submitPIN();

                }

                dialog.dismiss();
            }
        }).setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

	@Override
	public void onProfileClicked (Profile profile) {

		int index = -1;

		if (ConfigurationManager.isMultipleCertsSupported(this)) {

			for (int i = 0; i < spinnerAdapter.getCount(); i++) {
				final ProfileCertificateAdapter adapter = (ProfileCertificateAdapter) spinnerAdapter;
				final Pair<Profile, CryptokiCertificate> cert = (Pair<Profile, CryptokiCertificate>) adapter.getPairs().get(i);
				if (cert.first.getName().equals(profile.getName())) {
					index = i;
				}
			}
		} else {
			index = spinnerAdapter.getItemPosition(profile);
		}

		if (index >= 0) {
			profilesSpinner.setSelection(index, true);
			updateCurrentProfileSelection(profile);
			showDialogFromOK = true;
			fingerprintDialog.show ();
		}
	}

	private void updateCurrentProfileSelection (Profile profile) {

		// A touch_pin identity gets the pin tab when fingerprints can't be used.
		if (profile != null && (canUseFingerprint || !"touch_pin".equals(profile.getAuthMethod())))
			tabhost.setCurrentTabByTag(profile.getAuthMethod());
		else
			tabhost.setCurrentTabByTag("pin");
	}

	/**
	 * The spinner item type depends on the mode: a pair in multiple-certificate mode, a profile
	 * otherwise. Only the single-profile mode falls back to the first stored profile when nothing
	 * is selected, and it returns null when none are stored.
	 */
	private Profile getCurrentSelectedProfile () {

	    if (ConfigurationManager.isMultipleCertsSupported(this)) {
			Pair<Profile, CryptokiCertificate> certificate = (Pair<Profile, CryptokiCertificate>) profilesSpinner.getSelectedItem();

			if (certificate == null)
				return null;

			return certificate.first;
        } else if (ConfigurationManager.isMultipleProfilesSupported(this)) {
            return (Profile) profilesSpinner.getSelectedItem();
        } else {
            return (Profile) profilesSpinner.getSelectedItem() != null ? (Profile) profilesSpinner.getSelectedItem() :
                (PrefUtils.loadProfiles().size() > 0) ? PrefUtils.loadProfiles().get(0) : null;
        }
    }

    /**
     * Returns null when there is no selection or the item is not a Pair, since the exceptions are
     * caught.
     */
    private CryptokiCertificate getCurrentSelectedCertificate () {

        Pair<Profile, CryptokiCertificate> certificate;

		try {
			certificate = (Pair<Profile, CryptokiCertificate>) profilesSpinner.getSelectedItem ();
			return certificate.second;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Selects position 0 when the spinner has items but none is selected, then enables the button
	 * only for an enabled profile, which Bluetooth discovery can change for device profiles.
	 */
	private void changeHighlightSubmitButton () {

		if (profilesSpinner.getCount() > 0) {
			if (profilesSpinner.getSelectedItemPosition() == -1)
				profilesSpinner.setSelection(0);

			if (getCurrentSelectedProfile().getEnabled()) {
				submit.setEnabled(true);
				submit.setAlpha(1.0f);
				submit.setTextColor(getResources().getColor(R.color.colorSecondary));
			} else {
				submit.setEnabled(false);
				submit.setAlpha(0.5f);
				submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

        if (ConfigurationManager.getBluetoothSupport(this)) {
            BluetoothScanner.removeObserver(this);
            stopScanner ();
            unbindCurrentService();
        }
    }

	private CustomBaseAdapter createCertificatesAdapter () {
		return ConfigurationManager.isMultipleCertsSupported(this) ? new ProfileCertificateAdapter(this) : new ProfileAdapter(this, new ProfileComparator(true));
	}

	/**
	 * An empty list returns without touching the adapter. In multiple-certificate mode each
	 * matching certificate becomes its own pair, so a profile with two signing certificates
	 * appears twice when signing.
	 */
	private void loadCertificates (List<Profile> profiles) {

		if (profiles.size() <= 0)
			return;

		if (ConfigurationManager.isMultipleCertsSupported(this)) {

			List<Pair<Profile, CryptokiCertificate>> certificates = new ArrayList<>();
			List<CryptokiCertificate> tmp;

			for (Profile profile : profiles) {
				tmp = profile.getCertificates();
				for (CryptokiCertificate certificate : tmp) {
					if ((isClientAuthenticationRequested && certificate.isForClientAuthentication()) || (!isClientAuthenticationRequested && certificate.isForDigitalSignature())) {
						certificates.add(new Pair (profile, certificate));
					}
				}
			}

			final ProfileCertificateAdapter adapter = (ProfileCertificateAdapter) spinnerAdapter;
			adapter.setPairs(certificates);
		} else {
			final ProfileAdapter adapter = (ProfileAdapter) spinnerAdapter;
			adapter.setProfiles(profiles);
		}
	}

	/**
	 * Repeats the listing above, then selects the spinner position equal to the profile's index in
	 * the given list; indexOf returns -1 when the profile is absent.
	 */
	private void loadCertificates (List<Profile> profiles, Profile selectedProfile) {

		if (profiles.size() <= 0)
			return;

		final int selectedProfileIndex = profiles.indexOf(selectedProfile);

		if (ConfigurationManager.isMultipleCertsSupported(this)) {

			List<Pair<Profile, CryptokiCertificate>> certificates = new ArrayList<>();
			List<CryptokiCertificate> tmp;

			for (Profile profile : profiles) {
				tmp = profile.getCertificates();
				for (CryptokiCertificate certificate : tmp) {
					if ((isClientAuthenticationRequested && certificate.isForClientAuthentication()) || (!isClientAuthenticationRequested && certificate.isForDigitalSignature())) {
						certificates.add(new Pair (profile, certificate));
					}
				}
			}

			final ProfileCertificateAdapter adapter = (ProfileCertificateAdapter) spinnerAdapter;
			adapter.setPairs(certificates);
		} else {
			final ProfileAdapter adapter = (ProfileAdapter) spinnerAdapter;
			adapter.setProfiles(profiles);
		}

		profilesSpinner.setSelection(selectedProfileIndex);
	}

	@Override
	public void onBackPressed(View v) {
		onBackPressed();
	}

	public void setRequestPinListener (OnRequestPinListener listener) {
		requestPinListener = listener;
	}

	/**
	 * Forwards the text to the listener; with no listener it only logs.
	 */
	public void onAccept (String password) {

		Logger.debug(LOG_TAG, "onAccept");

		if (requestPinListener != null)
			requestPinListener.onAccept (password);
	}

	public void onCancel() {

		if (requestPinListener != null)
			requestPinListener.onCancel ();
	}

	@Override
	public void onBackPressed() {
		// The listener is told before super closes the activity, for every back path including
		// onError on touch_pin.
		onCancel();
		super.onBackPressed();
	}

	/********************* BLE STUFF *********************/

	@Override
	public void onDeviceDiscovered(Boolean available, BluetoothScanner.BluetoothDeviceInfo deviceInfo) {

		for (Profile profile : profiles) {
			if (DeviceProfile.class.isInstance(profile)) {
				if ((profile.getName().equals(deviceInfo.getName()) && ((DeviceProfile) profile).getAddress().equals(deviceInfo.getAddress()))) {
					profile.setEnabled(available);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadCertificates(profiles);
							Profile profile = getCurrentSelectedProfile();

							if (pin.getText().toString().equals("") || profile == null || !profile.getEnabled()) {
								submit.setEnabled(false);
								submit.setAlpha(0.5f);
								submit.setTextColor(getResources().getColor(R.color.colorDarkAccent));
							} else {
								if (profile.getEnabled()) {
									submit.setEnabled(true);
									submit.setAlpha(1.0f);
									submit.setTextColor(getResources().getColor(R.color.colorSecondary));
								}
							}
						}
					});
					break;
				}
			}
		}
	}

	@Override
	public void onStartDiscover() {
        Logger.error(LOG_TAG, "START DISCOVER");
    }

    @Override
    public void onStopDiscover() {
        Logger.error(LOG_TAG, "STOP DISCOVER");
    }

	@Override
	public int compareTo(Object o) {
		if (!AuthActivity.class.isInstance(o))
			return 1;
		return 0;
	}

	/**
	 * Serializable so that an instance can be passed as an intent extra and read back in onCreate.
	 */
	public interface OnRequestPinListener extends Serializable {
		public void onAccept (String password);
		public void onCancel ();
	}

	@Override
    public void onKeyboardShown (int height) {

	    // Lifts the chip row by the keyboard height: with a height of 800 px, translationY becomes
	    // -800 so the row sits just above the keyboard.
	    if (mustShowKeyboardActions) {
            this.keyboardActions.setVisibility(View.VISIBLE);
            this.keyboardActions.setTranslationY ((float) height * -1);
            this.keyboardActions.animate().setDuration(100).alpha(1.0f).start();
        }
    }

    @Override
    public void onKeyboardHidden () {
        this.hideNavigationBar();
    }
}
