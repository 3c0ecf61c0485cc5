/*
 * Runs the screen that unlocks a locked PIN: the user enters a one-time code and a new PIN twice,
 * and the profile's remote service is asked to reset the PIN. onCreate reads the selected profile
 * from the launching intent, picks a base URL from its environment, and builds the API helper,
 * repository and use case. A text watcher re-runs checkData on every edit, so the unlock button is
 * enabled only while the inputs are valid. Pressing the button runs resetPin in a coroutine, which
 * either shows an error or clears the stored PIN, unlocks and saves the profile, then closes the
 * screen.
 */
package com.belvovio.ddna.view.resetpin

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessageManager
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.GraphicUtils
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.CustomProgressDialog
import com.belvovio.ddna.view.TaskPinActivity
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.repository.ResetPinRepositoryImpl
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.belvovio.ddna.view.resetpin.usecases.ResetPinUseCase
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResetPinActivity : TaskPinActivity() {

    /**
     * Built in onCreate from the API helper and repository chain, then invoked by resetPin with
     * the request body.
     */
    lateinit var resetPinUseCase: ResetPinUseCase

    /**
     * Set from the intent before any text watcher is attached, because checkData and resetPin read
     * it and this property is lateinit.
     */
    lateinit var profile: Profile

    private lateinit var pd: CustomProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_pin)
        injectTabBar(R.id.bottom_navigation, true)
        setupHeader(true)

        val editTexts = arrayOf<EditText>(
            findViewById(R.id.otp_input),
            findViewById(R.id.new_pin_input),
            findViewById(R.id.renew_pin_input)
        )
        // Copying and pasting are blocked in all three inputs, so the code and both PINs have to
        // be typed.
        EditTextUtils.disablePasteAndCopy(*editTexts)

        val extras = intent.extras
        // The intent must carry extras with a Profile under "SELECTED_PROFILE"; otherwise the `!!`
        // or the cast throws and the screen fails to open.
        this.profile = extras!!.get("SELECTED_PROFILE") as Profile

        val selector = EnvironmentSelector(profile.name)
        // Only "loc" and "dev" select their own URLs; any other environment value, including an
        // unexpected one, falls back to the production URL.
        val baseUrlReSetPin = when (selector.env) {
            "loc" -> getString(R.string.base_url_reset_pin_loc)
            "dev" -> getString(R.string.base_url_reset_pin_dev)
            else -> getString(R.string.base_url_reset_pin_prod)
        }

        val api =
            CustomHttpClient.getResetPinApiService(this, selector, baseUrlReSetPin)
        val apiHelper = ResetPinApiHelper(api)
        val repository: ResetPinRepository = ResetPinRepositoryImpl(apiHelper)
        this.resetPinUseCase = ResetPinUseCase(repository)

        // Flavor-dependent visibility of the profile box
        if (!"uanataca".contains("giuffre")) {
            findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.profile_description_textView).text = profile.toString()
        findViewById<ImageView>(R.id.profile_image).setImageDrawable(profile.icon)

        // The constraints text appears in one of two places; the lower view is hidden only when
        // the upper one is used.
        if (ConfigurationManager.showPinConstraintsAboveTextViews(this)) {
            findViewById<TextView>(R.id.pinConstraintsUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.pinConstraintsUp).text = profile.pinConstraintsDescription()
            findViewById<TextView>(R.id.pinConstraintsDown).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.pinConstraintsDown).text = profile.pinConstraintsDescription()
        }

        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                checkData()
            }

            override fun afterTextChanged(editable: Editable) {}
        }

        // All three inputs share one watcher, so any edit in any field re-checks the whole form.
        findViewById<TextInputEditText>(R.id.otp_input).addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.new_pin_input).addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.renew_pin_input).addTextChangedListener(textWatcher)

        // Hide the soft keyboard when tapping outside the inputs while it is shown.
        findViewById<View>(android.R.id.content).setOnClickListener {

            val r = Rect()
            val view = findViewById<View>(R.id.fullscreen_content_controls)
            view.getWindowVisibleDisplayFrame(r)
            // The part of the root view lying outside the visible frame is taken as the screen
            // space covered by the status bar, the navigation bar and the keyboard. For example,
            // with a root height of 2000 and a frame from 0 to 1200, this is 800; minus a 60
            // status bar and a 120 navigation bar it leaves 620, so the keyboard counts as shown.
            val screenHeight = view.rootView.height - (r.bottom - r.top)
            val statusHeight = GraphicUtils.statusBarHeight(resources)
            var keyboardHeight = screenHeight - statusHeight
            if(GraphicUtils.hasSoftNavigationBar(resources)) {
                val navHeight = GraphicUtils.getNavigationBarHeight(resources)
                keyboardHeight -= navHeight
            }
            // Leftovers of 100 or less are treated as no keyboard. With the keyboard closed, a
            // 2000 root and a 1880 frame give 120, minus 60 and 120 it becomes -60, and nothing
            // happens.
            if (keyboardHeight > 100) {
                hideKeyboard()
                showHideKeyboardListener.onHideKeyboard()
            }

        }

        // Run once at the start so the button is dimmed and disabled before any input arrives.
        checkData()
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), applicationContext)

        findViewById<Button>(R.id.unlockPIN).setOnClickListener {
            resetPin()
        }

        initializeProgressDialog()

    }

    override fun setupHeader(showBackButton: Boolean) {
        super.setupHeader(showBackButton)
        if ("uanataca".contains("giuffre")) {
            setupHeaderTitle(R.string.unlock_pin)
        }
    }

    /**
     * The button is enabled only when the code is non-empty, the new PIN is non-empty and passes
     * the profile's validatePin rules, and the repeated PIN matches it exactly. Any other state
     * disables the button and dims it to 30% opacity.
     */
    override fun checkData() {

        if(findViewById<TextInputEditText>(R.id.otp_input).length() > 0 &&
            findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() != "" &&
            findViewById<TextInputEditText>(R.id.renew_pin_input).text.toString() != "" &&
            profile.validatePin(findViewById<TextInputEditText>(R.id.new_pin_input).text.toString()) &&
            findViewById<TextInputEditText>(R.id.new_pin_input).text.toString() == findViewById<TextInputEditText>(
                R.id.renew_pin_input).text.toString() &&
            findViewById<TextInputEditText>(R.id.new_pin_input).length() > 0 &&
            findViewById<TextInputEditText>(R.id.renew_pin_input).length() > 0) {

            findViewById<Button>(R.id.unlockPIN).isEnabled = true
            findViewById<Button>(R.id.unlockPIN).alpha = 1f
        } else {
            findViewById<Button>(R.id.unlockPIN).isEnabled = false
            findViewById<Button>(R.id.unlockPIN).alpha = .3f
        }
    }

    /**
     * Turns only the three inputs on or off; the unlock button's state stays under checkData.
     */
    override fun enableControls(enable: Boolean) {
        findViewById<TextInputEditText>(R.id.otp_input).isEnabled = enable
        findViewById<TextInputEditText>(R.id.new_pin_input).isEnabled = enable
        findViewById<TextInputEditText>(R.id.renew_pin_input).isEnabled = enable
    }

    private fun initializeProgressDialog() {
        pd = CustomProgressDialog(this)
        pd.setCanceledOnTouchOutside(false)
        pd.setMessage(getString(R.string.wait))
        // The dialog cannot be dismissed by touch or back, so it stays visible until
        // hideProgressDialog is called after the response.
        pd.setCancelable(false)
    }

    private fun showProgressDialog() {
        // Posted through runOnUiThread because resetPin calls these helpers from inside its IO
        // coroutine.
        runOnUiThread{ pd.show() }
    }

    private fun hideProgressDialog() {
        runOnUiThread { pd.dismiss() }
    }

    /**
     * Each press creates its own Job and scope, and the request and response handling run on the
     * IO dispatcher.
     */
    private fun resetPin() {
        showProgressDialog()

        val coroutineJob = Job()
        val scope = CoroutineScope(coroutineJob)
        scope.launch {
            withContext(Dispatchers.IO + coroutineJob) {
                // Needs the profile to be a RemoteProfile, or the cast throws. The first "loc:"
                // and then the first "dev:" are removed wherever they appear, so "dev:user1"
                // becomes "user1".
                val username = (profile as RemoteProfile).name
                    .replaceFirst("loc:", "")
                    .replaceFirst("dev:", "")

                val password = (profile as RemoteProfile).password

                val newPin = findViewById<TextInputEditText>(R.id.new_pin_input).text.toString()
                val otp = findViewById<TextInputEditText>(R.id.otp_input).text.toString()

                val requestBody = ResetPinBodyRequest(username, password, newPin, otp)
                val resetPinResponse = resetPinUseCase(requestBody)

                // The dialog is dismissed before either branch, so it closes whether the reset
                // succeeds or fails.
                hideProgressDialog()

                // Error responses are handled by exception type: parser errors show their code,
                // token errors show the exception's localized message, and anything else shows the
                // server message, or a generic cloud error when that message is null or blank.
                if(resetPinResponse.status == "error"){
                    when (resetPinResponse.exception) {
                        is JSONParser.JSONParserException -> {
                            ErrorMessageManager.showError(this@ResetPinActivity,
                                resetPinResponse.exception.code
                            )
                        }
                        is CryptokiException -> {
                            ErrorMessageManager.showErrorMessage(this@ResetPinActivity, resetPinResponse.exception.localizedMessage)
                        }
                        else -> {
                            // generic error may or not have message, message is generally shown if indeed present
                            if (resetPinResponse.message.isNullOrBlank()){
                                ErrorMessageManager.showError(this@ResetPinActivity,
                                    ErrorMessageManager.CLOUD_GENERIC_ERROR
                                )
                            } else {
                                showMessage(resetPinResponse.message, true)
                            }
                        }
                    }
                } else {
                    // On success, the PIN stored under the profile's string form is removed. The
                    // profile is then marked unlocked, given "pin" as its auth method and saved
                    // before the confirmation is shown and the activity finishes.
                    PrefUtils.removeStoredPin(profile.toString(), this@ResetPinActivity)
                    profile.setPinLocked(false)
                    profile.authMethod = "pin"
                    PrefUtils.saveProfile(profile)
                    showMessage(getString(R.string.unlock_pin_ok), false)
                    finish()
                }
            }
        }
    }
}
