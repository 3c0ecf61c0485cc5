/*
 * Lets the user create or edit a timestamp provider entry made of URL, name, username, password
 * and policy OID. Intent extras built by newIntent decide the mode: the model field is set only in
 * edit mode, and it drives the header text, the save button label and whether saving updates or
 * adds. On save, a non-empty URL and name are required; the entry then goes through the lazily
 * built repository, and the screen finishes on success or shows a toast on failure.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.utils.EditTextUtils
import com.belvovio.ddna.listeners.OnKeyboardToggleListener
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.view.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class SettingsEditTimestampActivity : BaseActivity(), OnKeyboardToggleListener {
    /**
     * Non-null only when opened in edit mode with a model extra; configureHeader,
     * configureSaveButton and the save click all branch on it.
     */
    private var model: TimestampProviderModel? = null
    private var inEditMode = false

    /**
     * Built on first use with the application context, so the repository is only created once a
     * save is attempted.
     */
    private val providersRepository: TimestampProviderRepository by lazy {
        val dataSource: TimestampProviderDataSource = TimestampProviderDataSourceImpl(applicationContext)
        TimestampProviderRepositoryImpl(dataSource)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_edit_timestamp)

        val urlField = findViewById<TextInputEditText>(R.id.textInputEditTextUrl)
        val nameField = findViewById<TextInputEditText>(R.id.textInputEditTextName)
        val usernameField = findViewById<TextInputEditText>(R.id.textInputEditTextUsername)
        val passwordField = findViewById<TextInputEditText>(R.id.textInputEditTextPassword)
        val policyOidField = findViewById<TextInputEditText>(R.id.textInputEditTextPolicyOid)
        // Copy and paste are turned off on all five input fields, including the password field.
        EditTextUtils.disablePasteAndCopy(
            urlField,
            nameField,
            usernameField,
            passwordField,
            policyOidField
        )

        setupHeader(true)
        // Registering this activity lets onKeyboardHidden hide the navigation bar again when the
        // keyboard closes.
        addKeyboardToggleListener(this)

        // With a model extra but no edit flag, the fields are prefilled while model stays null, so
        // saving adds a new provider from the copied values. A model extra of another type makes
        // the non-null assertion throw.
        if (intent.hasExtra(EXTRA_MODEL)) {
            inEditMode = intent.getBooleanExtra(EXTRA_EDIT_MODE, false)
            if (inEditMode) {
                model = intent.getSerializableExtra(EXTRA_MODEL) as? TimestampProviderModel
                showModelData(model!!)
            } else {
                showModelData((intent.getSerializableExtra(EXTRA_MODEL) as? TimestampProviderModel)!!)
            }
        }

        // Must run after model is assigned above, because both calls read it to choose header text
        // and button label.
        configureHeader()
        configureSaveButton()
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar()
    }

    override fun onKeyboardHidden() {
        hideNavigationBar()
    }

    override fun onKeyboardShown(keyboardSize: Int) {}

    private fun configureHeader() {
        // The run block ends in an assignment and so yields Unit, meaning the fallback block runs
        // only when model is null.
        model?.run {
            findViewById<TextView>(R.id.textViewHeaderLine1)
                .text = name
            findViewById<TextView>(R.id.textViewHeaderLine2)
                .text = url
        } ?: run {
            findViewById<TextView>(R.id.textViewHeaderLine1)
                .setText(R.string.new_provider)
            findViewById<TextView>(R.id.textViewHeaderLine2)
                .setText(R.string.new_provider_fill_mandatory_fields)
        }
    }

    private fun configureSaveButton() {
        findViewById<Button>(R.id.buttonSaveProvider).run {
            setOnClickListener {
                if (isValid()) {
                    if (model != null) updateModel()
                    else saveNewModel()
                } else showValidationError()
            }
            // The label is chosen once here, since model is only set in onCreate before this call.
            text = getString(
                if (model == null) R.string.add_new_timestamp_provider
                else R.string.save_timestamp_provider
            )
        }
    }

    private fun isValid(): Boolean {
        return findViewById<TextInputLayout>(R.id.editTextUrl).editText?.length()?.let { urlLength ->
            if (urlLength > 0) {
                findViewById<TextInputLayout>(R.id.editTextName).editText?.length()?.let { nameLength ->
                    if (nameLength > 0) true
                    else null
                }
            } else null
        } ?: false
    }

    private fun showValidationError() {
        getString(R.string.timestamp_provider_validation_error).let { message ->
            showErrorMessage(message)
        }
    }

    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun showModelData(model: TimestampProviderModel) {
        findViewById<TextInputLayout>(R.id.editTextUrl).editText?.setText(model.url)
        findViewById<TextInputLayout>(R.id.editTextName).editText?.setText(model.name)
        findViewById<TextInputLayout>(R.id.editTextPassword).editText?.setText(model.password)
        findViewById<TextInputLayout>(R.id.editTextUsername).editText?.setText(model.username)
        findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.setText(model.policyOid)
    }

    /**
     * The name is read before the copy replaces model, because the repository update receives the
     * pre-edit name together with the new model.
     */
    private fun updateModel() {
        val oldName = model?.name
        val newUsername = findViewById<TextInputLayout>(R.id.editTextUsername).editText?.text?.toString()
        val newPassword = findViewById<TextInputLayout>(R.id.editTextPassword).editText?.text?.toString()
        // The password is kept only when the username text differs from ""; an empty username
        // stores an empty password.
        model = model?.run {
            this.copy(
                name = findViewById<TextInputLayout>(R.id.editTextName).editText?.text.toString(),
                url = findViewById<TextInputLayout>(R.id.editTextUrl).editText?.text.toString(),
                username = newUsername,
                password = if (newUsername != "") newPassword else "",
                policyOid = findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.text?.toString(),
            )
        }
        // oldName is null only when model is null, in which case the save does nothing.
        oldName?.apply {
            if (providersRepository.update(this, model!!))
                finish()
            else
                showErrorMessage(getString(R.string.timestamp_provider_updating_error))
        }
    }

    /**
     * Builds a fresh model from the fields using the same rule, clearing the password when the
     * username is empty, and adds it through the repository.
     */
    private fun saveNewModel() {
        val newUsername = findViewById<TextInputLayout>(R.id.editTextUsername).editText?.text?.toString()
        val newPassword = findViewById<TextInputLayout>(R.id.editTextPassword).editText?.text?.toString()
        TimestampProviderModel(
            name = findViewById<TextInputLayout>(R.id.editTextName).editText?.text.toString(),
            url = findViewById<TextInputLayout>(R.id.editTextUrl).editText?.text.toString(),
            username = newUsername,
            password = if (newUsername != "") newPassword else "",
            policyOid = findViewById<TextInputLayout>(R.id.editTextPolicyOid).editText?.text?.toString(),
        ).let { newModel ->
            if (providersRepository.add(newModel))
                finish()
            else
                showErrorMessage(getString(R.string.timestamp_provider_saving_error))
        }
    }

    companion object {
        /**
         * Key to put model provider to set for change in intent extras
         */
        private const val EXTRA_MODEL = "MODEL"

        /**
         * Set true if you want to open this activity in edit mode, with model setted as extra
         */
        private const val EXTRA_EDIT_MODE = "EDIT_MODE"

        /**
         * The model extra is added only when a model is given, and the edit flag only when true;
         * onCreate reads a missing flag as false, so newIntent(context, model) opens a prefilled
         * add screen.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            model: TimestampProviderModel? = null,
            editMode: Boolean = false
        ): Intent {
            return Intent(context, SettingsEditTimestampActivity::class.java).run {
                model?.let { putExtra(EXTRA_MODEL, model) }
                if (editMode)
                    putExtra(EXTRA_EDIT_MODE, editMode)
                this
            }
        }
    }
}
