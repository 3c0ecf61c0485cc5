/*
 * Shows a full-screen, non-draggable bottom sheet in which the user picks a profile, or a profile
 * and certificate pair when several certificates are configured, and authenticates with a PIN,
 * with fingerprint plus PIN, or with a fingerprint that releases a PIN stored for that profile.
 * onViewCreated wires everything in order: it loads the profiles, fills the spinner, builds the
 * fingerprint dialog and then the three-tab TabHost, whose current tag serves as the chosen auth
 * method. Tab changes, spinner selection, fingerprint callbacks, chip taps and Bluetooth
 * discoveries all update shared state: needBiometricAuth, alreadyBiometricAuthenticatedOnce, the
 * selected profile's authMethod and the submit button's enabled look. Submission goes through
 * submitPIN, which may first fetch an OTP on a background thread and then reports the PIN to
 * requestPinListener and dismisses the sheet.
 */
package com.belvovio.ddna.view.auth

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TabHost
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.ddna.Constants
import com.belvovio.ddna.BuildConfig
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.BluetoothScanner
import com.belvovio.ddna.controller.ProfileComparator
import com.belvovio.ddna.controller.adapter.CustomBaseAdapter
import com.belvovio.ddna.controller.adapter.ProfileAdapter
import com.belvovio.ddna.controller.adapter.ProfileCertificateAdapter
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.extensions.needOtp
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.controller.utils.FingerprintUiHelper
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.SignCloudServerUtils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.listeners.OnKeyboardToggleListener
import com.belvovio.ddna.model.DeviceProfile
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.BaseActivity
import com.belvovio.ddna.view.CustomProgressDialog
import com.belvovio.ddna.view.ShowMessageActivity
import com.belvovio.ddna.view.TaskActivity
import com.belvovio.ddna.view.auth.adapters.KeyboardActionAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText

import java.io.Serializable
import java.util.ArrayList

/**
 * Five event sources feed this one object: fingerprint results, Bluetooth discoveries, keyboard
 * visibility, chip taps and its own views. Each of them ends by changing the spinner selection,
 * the current tab or the submit button, so those three views are the shared state to keep
 * consistent.
 */
class AuthDialogFragment : BottomSheetDialogFragment(),
    FingerprintUiHelper.Callback,
    BluetoothScanner.BluetoothScannerObserver,
    OnKeyboardToggleListener,
    KeyboardActionAdapter.OnProfileClickedListener {

    /**
     * Holds each profile's authMethod as it was right after loading, in the same order as
     * profiles. The tab listener overwrites authMethod in place, so submitPIN reads the pre-dialog
     * value from here and copies it into oldAuthMethod.
     */
    private var oldAuthMethods: ArrayList<String>? = null

    /**
     * Set only when the activity was started for a result and carries the profile extra. It lets
     * submitPIN accept a profile even when no certificate is found for it.
     */
    var isAddingANewProfile = false
    private lateinit var mFingerprintUiHelper: FingerprintUiHelper
    private var tabhost: TabHost? = null

    private var prefs: SharedPreferences? = null
    private val LOG_TAG = AuthDialogFragment::class.java.simpleName
    /**
     * Shared list whose Profile objects are changed in place: the tab listener writes authMethod
     * and onDeviceDiscovered writes enabled. The spinner adapter is refilled from it by
     * loadCertificates.
     */
    private var profiles: MutableList<Profile> = ArrayList()
    private var pin: TextInputEditText? = null
    private lateinit var profilesSpinner: Spinner
    private var subjectTextSelected: TextView? = null
    private var issuerTextSelected: TextView? = null
    var requestPinListener: AuthActivity.OnRequestPinListener? = null
    /**
     * Set by onAuthenticated and never cleared here. Once it is true, tab changes no longer show
     * the fingerprint dialog and the submit guards let every submission through.
     */
    private var alreadyBiometricAuthenticatedOnce = false
    /**
     * Becomes true only inside createFingerprintDialog, and only when the permission is granted, a
     * FingerprintManager exists, hardware is detected and at least one fingerprint is enrolled.
     * While it is false, the touch_pin and touch tabs are disabled and greyed.
     */
    private var canUseFingerprint: Boolean = false
    private lateinit var fingerprintDialog: AlertDialog
    /**
     * Preference key whose value is the tag of the last selected tab. submitPIN reads it back and
     * returns it as "current_method".
     */
    val SIGNAUTHMETHOD = "signauthmethod"
    val PROFILE = "profile"
    private var submit: TextView? = null

    /**
     * Stays null until the user confirms a non-empty code in the OTP dialog. For a profile that
     * needs an OTP, submitPIN treats null as "request one first". It is cleared when the view is
     * created and at each new request.
     */
    private var otp: String? = null
    private lateinit var progressDialog: CustomProgressDialog

    /**
     * Recomputed on every tab change. It is true for touch_pin or touch until a fingerprint has
     * succeeded once, and false for the pin tab.
     */
    private var needBiometricAuth: Boolean = false
    private var spinnerAdapter: CustomBaseAdapter<*>? = null

    /**
     * True only while the selected profile uses "touch" and at least one profile has a stored PIN.
     * onKeyboardShown uses it to show the chip row again.
     */
    private var mustShowKeyboardActions = false
    private var keyboardActions: RecyclerView? = null


    /**
     * True when the host activity was not started for a result, because callingActivity is null.
     * It makes loadCertificates and submitPIN look for client-authentication certificates instead
     * of signing ones.
     */
    var isClientAuthenticationRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A full-screen theme with no action bar, applied before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val bottomSheet = dialog as? BottomSheetDialog

        // The sheet opens fully expanded and cannot be dragged, so it cannot be swiped away.
        // Leaving goes only through the back button or the listener paths.
        bottomSheet?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            isDraggable = false
        }

        // Not cancelable (the fragment sets its own flag on the dialog it creates); leaving goes
        // through onBackPressed, which notifies the listener first.
        isCancelable = false

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_signauth, container, false)
    }



    /**
     * Called from both onStart and onResume so the navigation bar is hidden again each time the
     * window comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        hideNavigationBar()
    }

    override fun onStart() {
        super.onStart()
        hideNavigationBar()
    }


    /**
     * Order matters in this method. The adapter must exist before loadCertificates, profiles must
     * be loaded before oldAuthMethods is filled, and createFingerprintDialog must run before
     * configureAuthenticationMethodsTab, because the tab listener calls fingerprintDialog.show()
     * and the tab setup reads canUseFingerprint.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHeader()
        // A horizontal row of chips, one per profile that uses "touch" and has a stored PIN.
        // Tapping a chip reaches onProfileClicked through the adapter listener.
        keyboardActions = dialog!!.findViewById<RecyclerView>(R.id.keyboardActions)
        keyboardActions!!.setHasFixedSize(true)
        keyboardActions!!.layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)
        keyboardActionAdapter = KeyboardActionAdapter(requireActivity())
        keyboardActionAdapter.setListener(this)
        keyboardActions!!.adapter = keyboardActionAdapter
        otp = null
        addKeyboardToggleListener(this)
        val intent = requireActivity().intent
        isClientAuthenticationRequested = requireActivity().callingActivity == null

        // The missing listener is only logged. Without it, onAccept and onBackPressed notify no
        // one.
        if (requestPinListener == null) {
            Logger.debug(LOG_TAG, "Error PINLISTENER not instance of OnRequestPinListener")
        }

        prefs = requireActivity().getSharedPreferences("bit4idddna", Context.MODE_PRIVATE)


        pin = dialog!!.findViewById(R.id.pin)
        submit = dialog!!.findViewById(R.id.submit_pin)

        // While a fingerprint is still pending, a tap does nothing if the profile uses touch_pin,
        // has no method, or the PIN field is empty. For example, with method "touch", no
        // fingerprint yet and "1234" typed, the PIN is submitted; with touch_pin the tap is
        // ignored until onAuthenticated.
        submit!!.setOnClickListener {
            if (needBiometricAuth) {
                if (!alreadyBiometricAuthenticatedOnce) {
                    if (getCurrentSelectedProfile()?.authMethod != null) {
                        if (getCurrentSelectedProfile()?.authMethod == "touch_pin" || pin!!.text.toString().isEmpty()) {
                            return@setOnClickListener
                        }
                    } else {
                        return@setOnClickListener
                    }
                }
            }
            submitPIN()
        }


        // Disabilita copia, taglia e incolla del PIN
        EditTextUtils.disablePasteAndCopy(pin!!)


        profilesSpinner = dialog!!.findViewById(R.id.spinner)

        spinnerAdapter = createCertificatesAdapter()

        profilesSpinner.adapter = spinnerAdapter

        // With the profile extra, the list holds just that one profile. Otherwise it holds every
        // stored profile from PrefUtils.
        if (intent.extras != null && intent.hasExtra("DigitalDNA-")) {
            profiles.add(intent.extras!!["DigitalDNA-"] as Profile)
        } else {
            profiles = PrefUtils.loadProfiles()
        }

        oldAuthMethods = ArrayList()
        for (p in profiles) {
            oldAuthMethods?.add(p.authMethod)
        }

        loadCertificates(profiles)
        // updateKeyboardActionsWithStoredPin dereferences the selected profile when chips exist,
        // so it is called only when there is a selection.
        if (getCurrentSelectedProfile() != null) {
            updateKeyboardActionsWithStoredPin()
        }


        // If no stored profile has the certificate kind this mode needs, the sheet is dismissed
        // and an error message activity is started instead.
        if (isClientAuthenticationRequested) {
            if (BuildConfig.FLAVOR == "giuffre") {
                this.submit!!.setBackgroundResource(R.drawable.btn_green_bg_giuffre)
                this.submit!!.text = getString(R.string.go_forward)
            }

            if (!PrefUtils.hasProfilesWithAuthCertificate()) {
                dialog!!.dismiss()
                showMessage(getString(R.string.no_profile_found), true)

            }
        } else {

            if (!requireActivity().intent.hasExtra("DigitalDNA-")) {
                if (BuildConfig.FLAVOR == "giuffre") {
                    this.submit!!.setBackgroundResource(R.drawable.btn_green_bg_giuffre)
                    this.submit!!.text = getString(R.string.sign)
                }
                if (!PrefUtils.hasProfilesWithSignCertificate()) {
                    dialog!!.dismiss()
                    showMessage(getString(R.string.no_profile_found), true)
                }
            } else {
                isAddingANewProfile = true
            }

        }

        // On a fresh instance canUseFingerprint is still false at this point, because
        // createFingerprintDialog runs further down. Stored values are kept only when the flag was
        // already true.
        if (!canUseFingerprint) {
            val edit = prefs!!.edit()
            edit.putString(SIGNAUTHMETHOD, "pin")
            edit.apply()
        }

        /*Load subject and issuer label for first profile*/
        try {
            // The first item is a Pair only in multi-certificate mode. In single mode the cast
            // throws and the subject and issuer labels stay unset.
            val selected = (profilesSpinner.getItemAtPosition(0)) as Pair<*, *>
            val ce = selected.second as CryptokiCertificate
            subjectTextSelected = dialog!!.findViewById(R.id.subject_text)
            subjectTextSelected!!.text = ce.subjectName
            issuerTextSelected = dialog!!.findViewById(R.id.issuer_text)
            issuerTextSelected!!.text = ce.issuerName
        }catch (ignored:Exception){
            //"DON'T CARE"
        }

        // listener to enable the button when is present a text inside the field
        pin!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // An empty field always greys out submit. Any text defers to
            // changeHighlightSubmitButton, which enables the button only for an enabled profile.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                if (text == "") {
                    submit!!.isEnabled = false
                    submit!!.alpha = 0.5f;

                    if (BuildConfig.FLAVOR != "giuffre") {
                        submit!!.setTextColor(resources.getColor(R.color.colorDarkAccent))

                    }
                } else {
                    changeHighlightSubmitButton()
                }
            }
        })




        // A new selection re-evaluates the button, moves the tabs to the profile's auth method,
        // refreshes the chips and shows the certificate labels. Moving the tabs fires the tab
        // listener, which may open the fingerprint dialog.
        profilesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                if (pin!!.text.toString() != "") {
                    changeHighlightSubmitButton()
                }

                val selectedProfile = getCurrentSelectedProfile()

                updateCurrentProfileSelection(selectedProfile)
                updateKeyboardActionsWithStoredPin()

                try {
                    val selected = profilesSpinner.selectedItem as Pair<*, *>
                    val ce = selected.second as CryptokiCertificate
                    subjectTextSelected = dialog!!.findViewById(R.id.subject_text)
                    subjectTextSelected!!.text = ce.subjectName
                    issuerTextSelected = dialog!!.findViewById(R.id.issuer_text)
                    issuerTextSelected!!.text = ce.issuerName
                }catch (ignored:Exception){
                    //"DON'T CARE"
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        FontUtils.setAllTextView(dialog!!.findViewById(R.id.fullscreen_content_controls), requireActivity())

        // fingerprintDialog and mFingerprintUiHelper are only initialised inside this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createFingerprintDialog()
        }

        // The initial button state matches the TextWatcher's rule, since that watcher only fires
        // on later edits.
        if (pin!!.text.toString() == "") {
            submit!!.isEnabled = false
            submit!!.alpha = 0.5f;

            if (BuildConfig.FLAVOR != "giuffre") {
                submit!!.setTextColor(resources.getColor(R.color.colorDarkAccent))
            }

        } else {
            pin!!.isEnabled = true
        }

        // The keyboard's Done key follows the same fingerprint guard as the submit button, and it
        // also requires submit to be enabled. Returning false leaves the action unconsumed.
        pin!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (submit!!.isEnabled) {
                    if (needBiometricAuth) {
                        if (!alreadyBiometricAuthenticatedOnce) {
                            if (getCurrentSelectedProfile()?.authMethod != null) {
                                if (getCurrentSelectedProfile()?.authMethod == "touch_pin" || pin!!.text.toString().isEmpty()) {
                                    return@setOnEditorActionListener false
                                }
                            } else {
                                return@setOnEditorActionListener false
                            }
                        }
                    }
                    submitPIN()
                    return@setOnEditorActionListener true
                }
            }
            false
        }


        // When Bluetooth support is configured, this asks to turn the adapter on, registers for
        // discoveries and starts the host's scanner. onDismiss undoes the registration and stops
        // the scanner, and the host must be a TaskActivity.
        if (ConfigurationManager.getBluetoothSupport(requireActivity())) {
            bleScanner.setPackage(requireActivity().packageName)
            enableBluetooth()
            BluetoothScanner.addObserver(this)
            (requireActivity() as TaskActivity).startScanner()


        }

        // The back arrow goes through onBackPressed so the listener's onCancel runs before the
        // sheet closes.
        dialog!!.findViewById<ImageView>(R.id.backBtn).setOnClickListener { onBackPressed() }


        configureAuthenticationMethodsTab()



    }

    /**
     * Keeps the profiles whose method is exactly "touch" and that have a PIN stored under their
     * toString() key. For example, profiles with methods pin, touch (with a stored PIN) and touch
     * (without one) yield one chip.
     */
    private fun loadKeyboardActions(profiles: List<Profile>): List<Profile> {

        val validKeyboardActionsProfiles: MutableList<Profile> = ArrayList()

        for(profile in profiles){

            if(profile.authMethod != null && "touch" == profile.authMethod){
                var storedPin =PrefUtils.getStoredPin(profile.toString(),null,requireActivity())
                if(storedPin != null){
                    validKeyboardActionsProfiles.add(profile)
                }
            }

        }
        return validKeyboardActionsProfiles

    }

    /**
     * The chip row is shown only if some chip exists and the selected profile itself uses "touch".
     * With one chip and a "pin" profile selected, the row is hidden.
     */
    private fun updateKeyboardActionsWithStoredPin() {
        val data = loadKeyboardActions(profiles)
        keyboardActionAdapter.setProfiles(data)

        mustShowKeyboardActions = if (data.isNotEmpty()) {
            getCurrentSelectedProfile()!!.authMethod != null && getCurrentSelectedProfile()!!.authMethod == "touch"
        } else {
            false
        }



        if (mustShowKeyboardActions) {
            keyboardActions!!.visibility = View.VISIBLE
        } else {
            keyboardActions!!.visibility = View.GONE
        }
    }

    /**
     * Builds the fingerprint dialog and helper, and decides canUseFingerprint. The SDK check
     * guards FingerprintManager, which exists only from API 23.
     */
    private fun createFingerprintDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val inflater = layoutInflater

            val view: View = inflater.inflate(R.layout.dialog_fingerprint, null)

            val fingerprintManager =
                requireActivity().getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
            val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            mFingerprintUiHelper = FingerprintUiHelper(
                fingerprintManager,
                vibrator,
                view.findViewById(R.id.fingerprint_icon),
                view.findViewById(R.id.fingerprint_status),
                this
            )


            // Without the permission, no warning view is shown and canUseFingerprint stays false.
            // With it, the first failed check out of manager, hardware and enrolment shows its
            // matching warning.
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.USE_FINGERPRINT
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (fingerprintManager == null) {
                    dialog!!.findViewById<View>(R.id.nofingerprintmanager).visibility = View.VISIBLE
                } else if (!fingerprintManager.isHardwareDetected) {
                    dialog!!.findViewById<View>(R.id.nofingerprinthardware).visibility = View.VISIBLE
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    dialog!!.findViewById<View>(R.id.nofingerprints).visibility = View.VISIBLE
                } else {
                    canUseFingerprint = true
                }
            }

            val builder = AlertDialog.Builder(
                requireActivity()
            )
            // Cancel clears the PIN and runs onError. For touch_pin that leaves the screen; for
            // touch without a stored PIN it falls back to the pin tab.
            builder.setView(view)
                .setNegativeButton(getString(R.string.cancel)) { dialog, id ->
                    pin!!.setText("")
                    onError()
                }


            fingerprintDialog = builder.create()
            // The dialog cannot be cancelled, so it closes only through Cancel, successful
            // authentication or submitPIN.
            fingerprintDialog.setCancelable(false)
            // Sensor listening is tied to the dialog's visibility: it starts on show and stops on
            // every dismiss.
            fingerprintDialog.setOnShowListener {
                mFingerprintUiHelper.startListening(
                    requireActivity(),
                )
            }
            fingerprintDialog.setOnDismissListener {
                mFingerprintUiHelper.hideErrorDialog()
                mFingerprintUiHelper.stopListening()
            }

        }
    }

    /**
     * The listener is told first, then the activity handles back, and then the sheet is dismissed.
     */
    fun onBackPressed() {
        requestPinListener?.onCancel()
        requireActivity().onBackPressed()
        dialog!!.dismiss()
    }

    /**
     * Builds the pin, touch_pin and touch tabs and keeps the current tag and each profile's
     * authMethod in step.
     */
    private fun configureAuthenticationMethodsTab() {

        tabhost = dialog!!.findViewById(R.id.authTabHost)
        tabhost!!.setup()

        // On every tab change, the new tag is saved as the auth method in preferences, decides
        // whether a fingerprint is needed, and is written into the selected profile.
        tabhost!!.setOnTabChangedListener {

            GraphicUtils.setTabhostGraphics(requireActivity(), tabhost)

            val editor = prefs!!.edit()
            editor.putString(SIGNAUTHMETHOD, tabhost!!.currentTabTag)
            editor.apply()

            val selectedProfile = getCurrentSelectedProfile()

            if (selectedProfile != null) {
                val selectedAuthMethod = tabhost!!.currentTabTag
                // For example, switching to touch_pin before any fingerprint gives true and opens
                // the dialog. Switching to touch with a PIN already stored gives true but opens no
                // dialog, so the chip or typed PIN is used. After onAuthenticated, either tab
                // gives false.
                needBiometricAuth = (selectedAuthMethod != "pin") && !alreadyBiometricAuthenticatedOnce

                if (selectedAuthMethod == "touch") {
                    if (needBiometricAuth) {
                        if (PrefUtils.getStoredPin(
                                selectedProfile.toString(),
                                null,
                                requireActivity()
                            ) == null
                        ) {
                            fingerprintDialog.show()
                        }
                    }
                } else if (selectedAuthMethod == "touch_pin") {
                    if (needBiometricAuth) {
                        fingerprintDialog.show()
                    }
                }

                // This mutates the Profile object held in profiles, so the in-memory method
                // follows the tab even if the user never submits.
                selectedProfile.authMethod = selectedAuthMethod
            }
        }

        // The method is read before any tab is added. Adding the first tab makes "pin" current and
        // fires the change listener above, which overwrites the profile's authMethod with "pin".
        // Selecting tab 1 (only with usable fingerprints) or 2 below fires it again and restores the
        // captured value.
        val sp = getCurrentSelectedProfile()
        val method = if (sp != null && sp.authMethod != null) {
            sp.authMethod
        } else {
            "pin"
        }

        var spec = tabhost!!.newTabSpec("pin")
        spec.setContent(R.id.authtab1)
        spec.setIndicator(getString(R.string.pin))
        tabhost!!.addTab(spec)
        if (method == "pin") {
            tabhost!!.currentTab = 0
        }

        spec = tabhost!!.newTabSpec("touch_pin")
        spec.setContent(R.id.authtab2)
        spec.setIndicator(getString(R.string.touchid_and_pin))
        tabhost!!.addTab(spec)
        if (!canUseFingerprint) {
            // A disabled tab child ignores clicks, so the fingerprint tabs cannot be chosen
            // without usable fingerprints.
            tabhost!!.tabWidget.getChildAt(1).isEnabled = false
        }
        // Without usable fingerprints the disabled touch_pin tab is not opened; the pin tab stays.
        if (method == "touch_pin" && canUseFingerprint) {
            tabhost!!.currentTab = 1
        }

        spec = tabhost!!.newTabSpec("touch")
        spec.setContent(R.id.authtab3)
        spec.setIndicator(getString(R.string.touchid))
        tabhost!!.addTab(spec)
        if (!canUseFingerprint) {
            tabhost!!.tabWidget.getChildAt(2).isEnabled = false
        }
        if (method == "touch") {
            tabhost!!.currentTab = 2
        }

        GraphicUtils.setTabhostGraphics(requireActivity(), tabhost)

        if (!canUseFingerprint) {
            tabhost!!.tabWidget.getChildAt(1)
                .setBackground(requireActivity().getDrawable(R.drawable.segmented_control_disabled))
            tabhost!!.tabWidget.getChildAt(2)
                .setBackground(requireActivity().getDrawable(R.drawable.segmented_control_disabled))

            tabhost!!.tabWidget.getChildAt(1).findViewById<TextView>(android.R.id.title)
                .setTextColor(this.resources.getColor(R.color.colorDarkAccent))
            tabhost!!.tabWidget.getChildAt(2).findViewById<TextView>(android.R.id.title)
                .setTextColor(this.resources.getColor(R.color.colorDarkAccent))
            tabhost!!.tabWidget.getChildAt(1).alpha = 0.5f
            tabhost!!.tabWidget.getChildAt(2).alpha = 0.5f
        }

        // Leaving the touch tab through the pin tab deletes the profile's stored PIN, clears the
        // field and refreshes the chips. A stored PIN therefore survives only while the profile
        // stays on touch.
        tabhost!!.tabWidget.getChildAt(0).setOnClickListener {
            if (tabhost!!.currentTabTag != "pin") {
                if (tabhost!!.currentTabTag == "touch") {
                    val selectedProfile = getCurrentSelectedProfile()

                    if (selectedProfile != null) {
                        if (PrefUtils.getStoredPin(
                                selectedProfile.toString(),
                                null,
                                requireActivity()
                            ) != null
                        ) {
                            pin!!.setText("")
                            PrefUtils.removeStoredPin(
                                selectedProfile.toString(),
                                requireActivity()
                            )
                            updateKeyboardActionsWithStoredPin()
                        }
                    }
                }
                tabhost!!.setCurrentTabByTag("pin")
            }
        }

        // The same rule applies when moving from touch to touch_pin: the stored PIN is removed
        // before the switch.
        tabhost!!.tabWidget.getChildAt(1).setOnClickListener {
            if (tabhost!!.currentTabTag != "touch_pin") {
                if (tabhost!!.currentTabTag == "touch") {
                    val selectedProfile = getCurrentSelectedProfile()

                    if (selectedProfile != null) {
                        if (PrefUtils.getStoredPin(
                                selectedProfile.toString(),
                                null,
                                requireActivity()
                            ) != null
                        ) {
                            pin!!.setText("")
                            PrefUtils.removeStoredPin(
                                selectedProfile.toString(),
                                requireActivity()
                            )
                            updateKeyboardActionsWithStoredPin()
                        }
                    }
                }
                tabhost!!.setCurrentTabByTag("touch_pin")
            }
        }
    }

    /**
     * A successful fingerprint unlocks submission for the rest of the sheet's life. On the touch
     * tab with a stored PIN, it also fills that PIN and submits right away; otherwise the user
     * still types the PIN.
     */
    override fun onAuthenticated() {

        alreadyBiometricAuthenticatedOnce = true
        fingerprintDialog.dismiss()
        mFingerprintUiHelper.hideErrorDialog()

        if (tabhost!!.currentTabTag == "touch") {
            val profile = getCurrentSelectedProfile()
            if (PrefUtils.getStoredPin(
                    profile.toString(),
                    null,
                    requireActivity()
                ) != null
            ) {
                pin!!.setText(
                    PrefUtils.getStoredPin(
                        profile.toString(),
                        null,
                        requireActivity()
                    )
                )
                submitPIN()
            }
        }

    }

    /**
     * On failure or cancel, a touch_pin profile leaves the sheet entirely. A touch profile without
     * a stored PIN falls back to the pin tab, and one with a stored PIN stays where it is.
     */
    override fun onError() {
        val selectedProfile: Profile? = getCurrentSelectedProfile()

        mFingerprintUiHelper.hideErrorDialog()

        if (selectedProfile!!.authMethod == "touch_pin") {
            onBackPressed()
        } else if (selectedProfile.authMethod == "touch") {
            if (PrefUtils.getStoredPin(
                    selectedProfile.toString(),
                    null,
                    requireActivity()
                ) == null
            ) {
                tabhost!!.setCurrentTabByTag("pin")
            }
        }

        Logger.error("Fingerprint", "error")
    }

    /**
     * Runs in two passes when an OTP is needed. The first call only starts requestOtp, and the OTP
     * dialog's OK button calls back in once otp is set.
     */
    fun submitPIN() {
        val profile = getCurrentSelectedProfile()!!
        if (profile.needOtp() && otp == null) {
            requestOtp()
        } else {
            val intent = requireActivity().intent
            val extras = intent.extras

            // The typed text wins. An empty field falls back to the PIN already held by the
            // profile, and if both are empty the pin_required message is shown.
            var pincode: String? =
                if ((pin!!.text.toString() != "")) pin!!.text.toString() else profile.pin

            val returnIntent = Intent()
            // This is the last tab tag written by the tab listener, defaulting to "pin".
            var selectedMethod = requireActivity().getSharedPreferences(
                "bit4idddna",
                Context.MODE_PRIVATE
            ).getString(SIGNAUTHMETHOD, "pin")

            if (pincode != null && pincode.isNotEmpty()) {
                (requireActivity() as TaskActivity).hideKeyboard()
                requireActivity().setResult(Constants.PIN_SUBMITTED, returnIntent)
                if (ConfigurationManager.isMultipleCertsSupported(requireActivity())) {
                    profile.selectedCertificate = getCurrentSelectedCertificate()
                }


                // Profiles are matched by toString(), and indexOf returns the first equal element.
                // If profiles[1] is submitted, oldAuthMethods[1] becomes its oldAuthMethod.
                for (p in profiles) {
                    if (p.toString() == profile.toString()) {
                        profile.oldAuthMethod = oldAuthMethods!!.get(profiles.indexOf(p))
                    }
                }


                profile.pin = pincode
                profile.currentOtp = otp
                var ceok = false
                // With no certificate chosen, the profile's auth or sign certificate is checked
                // depending on the mode. A CryptokiException from that getter is logged and counts
                // as no certificate.
                if (profile.getSelectedCertificate() == null) {
                    if (isClientAuthenticationRequested) {
                        try {
                            if (profile.authCertificate != null) {
                                ceok = true
                            }
                        } catch (e: CryptokiException) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            if (profile.signCertificate != null) {
                                ceok = true
                            }
                        } catch (e: CryptokiException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    ceok = true;
                }

                // On success this saves the current profile, puts the method, the profile and the
                // launching intent's extras into returnIntent, dismisses the sheet and passes the
                // field text to the listener.
                if (ceok || isAddingANewProfile) {
                    PrefUtils.setCurrentProfile(profile)
                    returnIntent.putExtra("current_method", selectedMethod)
                    returnIntent.putExtra(PROFILE, profile as Serializable)
                    if (extras != null) {
                        returnIntent.putExtras(extras)
                    }
                    requireActivity().runOnUiThread { dialog!!.dismiss() }
                    onAccept(pin!!.text.toString())
                } else {
                    showMessage(getString(R.string.DigitalSignatureCertificateNotFound), true)
                }

            } else {
                showMessage(getString(R.string.pin_required), true)
            }

            // After any non-OTP pass, the fingerprint dialog is closed whether or not the PIN was
            // accepted.
            fingerprintDialog.dismiss()
        }
    }

    /**
     * The OTP is generated for the selected profile, which needOtp has found to be a
     * RemoteProfile. The network call runs off the UI thread.
     * A parser error or a null result shows no OTP dialog, and the progress dialog is closed in
     * every case.
     */
    private fun requestOtp() {
        otp = null

        // An earlier progress dialog is closed before it is replaced, so at most one stays on
        // screen.
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()

        }
        progressDialog = CustomProgressDialog(requireActivity())
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage(getString(R.string.requesting_otp))
        progressDialog.setCancelable(false)
        progressDialog.show()

        val thread = Thread {
            val p = getCurrentSelectedProfile() as RemoteProfile

            try {
                val generateOtpModel =
                    SignCloudServerUtils.generateOtp(requireActivity(), p.name, p.password)
                if (generateOtpModel != null) {
                    // Building and showing the OTP dialog touches views, so it is posted back to
                    // the UI thread.
                    requireActivity().runOnUiThread { showRequestingOtpDialog(generateOtpModel) }
                }
            } catch (e: JSONParser.JSONParserException) {
                e.printStackTrace()
            } finally {
                requireActivity().runOnUiThread {
                    try {
                        progressDialog.dismiss()
                    } catch (e: Exception) {
                    }
                }
            }


        }
        thread.start()
    }

    /**
     * OK with a non-empty code stores otp and resubmits under the same fingerprint guard as the
     * submit button. OK with an empty code, or Cancel, only closes the dialog, which leaves otp
     * null so the next submit requests a code again.
     */
    private fun showRequestingOtpDialog(generateOtpModel: GenerateOtpModel) {
        val builder = AlertDialog.Builder(requireActivity())
        val dialogView: View =
            LayoutInflater.from(requireActivity()).inflate(R.layout.request_otp_dialog, null, false)
        val editText = dialogView.findViewById<EditText>(R.id.editTextEnterOtp)
        val messageText = dialogView.findViewById<TextView>(R.id.textViewMessage)
        builder.setView(dialogView)
            .setCancelable(false)
            .setTitle(R.string.enter_otp)
            .setPositiveButton(
                R.string.ok
            ) { dialog, id ->
                if (editText.length() > 0) {
                    otp = editText.text.toString()
                    if (needBiometricAuth && !alreadyBiometricAuthenticatedOnce) {
                        if (getCurrentSelectedProfile()!!.authMethod != null) {
                            if (getCurrentSelectedProfile()!!.authMethod != "touch_pin" && pin!!.text.toString()
                                    .isNotEmpty()
                            ) {
                                submitPIN()
                            }
                        }
                    } else {
                        submitPIN()
                    }

                }
                dialog.dismiss()
            }
            .setNegativeButton(
                R.string.cancel
            ) { dialog, id -> dialog.dismiss() }.show()

        // Disabilita copia, taglia e incolla del codice OTP
        EditTextUtils.disablePasteAndCopy(editText)

        if (ConfigurationManager.isGoogleAuthenticatorSupportedForOtp(
                requireActivity()
            )
        ) {
            messageText.text = getString(R.string.otp_label_google_authenticator)
        } else {
            val messageToSet = getString(R.string.an_sms_with_the_code_otp_has_been_sent_to_the_number)
            // The sent-to number from the server response fills the format placeholder in the SMS
            // message.
            messageText.text =
                java.lang.String.format(messageToSet, generateOtpModel.additionalData.number)
        }

    }

    /**
     * A chip tap selects that profile in the spinner and opens the fingerprint dialog. After a
     * fingerprint succeeds on the touch tab, onAuthenticated fills the stored PIN and submits.
     */
    override fun onProfileClicked(profile: Profile) {
        val position: Int
        if (ConfigurationManager.isMultipleCertsSupported(requireActivity())) {
            // In multi-certificate mode the loop does not stop at a match, so the last pair with
            // the same profile name wins. With pairs [A/c1, A/c2, B/c1] and A tapped, the position
            // is 1.
            var t = -1
            val adapter: ProfileCertificateAdapter = spinnerAdapter as ProfileCertificateAdapter

            for (i in 0 until (spinnerAdapter)!!.count) {
                val p = adapter.pairs[i].first as Profile

                if (p.name == profile.name) {
                    t = i
                }
            }
            position = t
        } else {
            position =
                (spinnerAdapter as CustomBaseAdapter<Profile>).getItemPosition(profile)
        }

        // A profile not found in the adapter gives -1, and then nothing happens.
        if (position >= 0) {
            profilesSpinner.setSelection(position, true)
            updateCurrentProfileSelection(profile)
            showDialogFromOK = true
            fingerprintDialog.show()
        }
    }


    private var showDialogFromOK = false

    private fun updateCurrentProfileSelection(currentProfile: Profile?) {
        // A touch_pin identity gets the pin tab when fingerprints can't be used.
        if (currentProfile != null && (canUseFingerprint || currentProfile.authMethod != "touch_pin")) {
            tabhost!!.setCurrentTabByTag(currentProfile.authMethod);
        } else {
            tabhost!!.setCurrentTabByTag("pin");
        }

    }

    private lateinit var keyboardActionAdapter: KeyboardActionAdapter

    /**
     * In multi-certificate mode this returns the Profile half of the selected pair, or null when
     * nothing is selected. Otherwise the selected item itself is the Profile.
     */
    private fun getCurrentSelectedProfile(): Profile? {
        if (ConfigurationManager.isMultipleCertsSupported(requireActivity())) {
            val pair: Pair<*, *> = profilesSpinner.selectedItem as Pair<*, *>? ?: return null
            return pair.first as Profile
        } else if (!ConfigurationManager.isMultipleProfilesSupported(requireActivity())) {
            profilesSpinner.selectedItem as Profile?
        }
        return profilesSpinner.selectedItem as Profile?
    }

    /**
     * Returns null when nothing is selected or the item is not a Pair, as in single-certificate
     * mode where the cast throws.
     */
    private fun getCurrentSelectedCertificate(): CryptokiCertificate? {
        return try {
            (profilesSpinner.selectedItem as Pair<*, *>).second as CryptokiCertificate?
        } catch (e: Exception) {
            null
        }
    }

    // abilita il pulsante di invio solo se il profilo selezionato è attivo
    private fun changeHighlightSubmitButton() {
        // With items present but no selection, the first item is selected so that a profile can be
        // checked. The button is then enabled only for a profile whose enabled flag is true.
        if (profilesSpinner.count > 0) {
            if (profilesSpinner.selectedItemPosition == -1) {
                profilesSpinner.setSelection(0)
            }

            val selectedProfile = getCurrentSelectedProfile()!!

            if (selectedProfile.enabled) {
                submit!!.isEnabled = true
                submit!!.alpha = 1f;

                if (BuildConfig.FLAVOR != "giuffre") {
                    submit!!.setTextColor(resources.getColor(R.color.colorSecondary))
                }
            } else {
                submit!!.isEnabled = false
                submit!!.alpha = 0.5f;

                if (BuildConfig.FLAVOR != "giuffre") {
                    submit!!.setTextColor(resources.getColor(R.color.colorDarkAccent))
                }
            }
        }
    }

    /**
     * The typed text goes to the listener, and nothing happens if no listener is set.
     */
    fun onAccept(pin: String) {
        requestPinListener?.onAccept(pin)
    }

    /**
     * In one build flavor, the header image is swapped for a text title.
     */
    fun setupHeader() {


        if (BuildConfig.FLAVOR == "giuffre") {
            dialog!!.findViewById<ImageView>(R.id.imageView2).visibility = View.GONE;
            dialog!!.findViewById<TextView>(R.id.toolbar_title).visibility = View.VISIBLE;
            dialog!!.findViewById<TextView>(R.id.toolbar_title).text = requireActivity().getString(R.string.authentication);
        }
    }

    // Notifies the listener when the soft keyboard appears or disappears
    protected fun addKeyboardToggleListener(listener: OnKeyboardToggleListener?) {
        // The listener is attached to the activity's content view, not to the dialog window.
        BaseActivity.addKeyboardToggleListener(requireActivity().findViewById(android.R.id.content), listener)
    }

    /**
     * Any AuthDialogFragment compares equal (0), and every other object compares as 1.
     */
    override fun compareTo(other: Any?): Int {
        return if (AuthDialogFragment::class.java.isInstance(other)) {
            0
        } else {
            1
        }
    }


    /*
    * BLUETOOTH SCANNER OBSERVER
     */
    override fun onDeviceDiscovered(
        isDeviceInRange: Boolean?,
        deviceInfo: BluetoothScanner.BluetoothDeviceInfo
    ) {

        // Only a DeviceProfile whose name and address both match the discovered device is updated,
        // and the loop stops at the first such match. Its enabled flag follows isDeviceInRange.
        for (p1 in profiles) {
            if (DeviceProfile::class.java.isInstance(p1)) {
                if (p1.name == deviceInfo.name) {
                    if ((p1 as DeviceProfile).address == deviceInfo.address) {
                        p1.setEnabled(isDeviceInRange)
                        // The spinner is refilled and the submit button recomputed on the UI
                        // thread, since both touch views. The button is enabled only when text is
                        // present and the selected profile is enabled.
                        requireActivity().runOnUiThread {
                            loadCertificates(profiles)
                            val profile = getCurrentSelectedProfile()
                            val text = pin!!.text.toString()
                            if (text != "" && profile != null && profile.enabled) {
                                if (profile.enabled) {
                                    submit!!.isEnabled = true
                                    submit!!.alpha = 1f;

                                    if (BuildConfig.FLAVOR != "giuffre") {
                                        submit!!.setTextColor(resources.getColor(R.color.colorSecondary))
                                    }
                                }
                            } else {
                                submit!!.isEnabled = false
                                submit!!.alpha = 0.5f;

                                if (BuildConfig.FLAVOR != "giuffre") {
                                    submit!!.setTextColor(resources.getColor(R.color.colorDarkAccent))
                                }
                            }
                        }
                        break
                    }
                }
            }
        }

    }

    override fun onStartDiscover() {
        Logger.error(LOG_TAG, "START DISCOVER")
    }

    override fun onStopDiscover() {
        Logger.error(LOG_TAG, "STOP DISCOVER")
    }

    /**
     * The chip row may have been hidden by a profile change, so it is shown again when the
     * keyboard appears, if the selected profile still qualifies.
     */
    override fun onKeyboardShown(positionY: Int) {
        if (mustShowKeyboardActions) {
            keyboardActions!!.visibility = View.VISIBLE
        }
    }

    override fun onKeyboardHidden() {
    }


    protected fun hideNavigationBar() {
        dialog?.window?.let { BaseActivity.hideNavigationBar(it) }
    }

    /**
     * The message is shown in a separate activity started from this fragment with request code 0,
     * with the back-to-home option off.
     */
    fun showMessage(errorMessage: String, isError: Boolean) {
        val i = Intent(requireActivity(), ShowMessageActivity::class.java)
        i.putExtra("ERROR", isError)
        i.putExtra("MESSAGE", errorMessage)
        i.putExtra("backtohome", false)
        startActivityForResult(i, 0)
    }

    /**
     * On API 31 and above the enable prompt is skipped unless BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
     * which the prompt needs, are granted.
     */
    private fun enableBluetooth() {
        // With no adapter, or with one already enabled, nothing happens. Otherwise the system
        // enable prompt is started with request code 1.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED)
                ) {
                    return
                }
                startActivityForResult(
                    enableBtIntent,
                    1
                )
            }
        }
    }

    private val bleScanner = Intent()
    /**
     * Undoes the Bluetooth setup from onViewCreated: it unregisters the observer, stops the
     * scanner and unbinds the host's current service.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (ConfigurationManager.getBluetoothSupport(
                requireActivity()
            )
        ) {
            BluetoothScanner.removeObserver(this)
            (requireActivity() as TaskActivity).stopScanner()
            (requireActivity() as TaskActivity).unbindCurrentService()
        }
    }

    /**
     * The adapter type is chosen once from configuration. getCurrentSelectedProfile,
     * loadCertificates and onProfileClicked cast by the same check, so the configuration has to
     * stay the same while the sheet is open.
     */
    private fun createCertificatesAdapter(): CustomBaseAdapter<*> {
        if (ConfigurationManager.isMultipleCertsSupported(
                requireActivity()
            )
        ) {
            return ProfileCertificateAdapter(requireActivity())
        }

        return ProfileAdapter(
            requireActivity(),
            ProfileComparator(true)
        )
    }

    /**
     * An empty list leaves the adapter untouched. In multi-certificate mode each profile
     * contributes one pair per certificate that fits the mode. For example, a profile with three
     * certificates, two of them for signing, adds two entries when signing, and a profile with no
     * certificates adds none.
     */
    private fun loadCertificates(profiles: List<Profile>) {
        if (profiles.isEmpty()) {
            return
        }
        if (ConfigurationManager.isMultipleCertsSupported(
                requireActivity()
            )
        ) {
            val data: MutableList<Pair<Profile, CryptokiCertificate>> = ArrayList()
            val adapter: ProfileCertificateAdapter = spinnerAdapter as ProfileCertificateAdapter
            for (profile in profiles) {
                for (cert in profile.certificates) {
                    if ((isClientAuthenticationRequested && cert!!.isForClientAuthentication)
                        || !isClientAuthenticationRequested && cert!!.isForDigitalSignature
                    ) {
                        data.add(Pair(profile, cert))
                    }
                }
            }
            adapter.setPairs(data)
        } else {
            (spinnerAdapter as ProfileAdapter).setProfiles(profiles)
        }
    }
}
