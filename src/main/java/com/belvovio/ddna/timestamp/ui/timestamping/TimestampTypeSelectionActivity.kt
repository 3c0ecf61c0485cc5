/*
 * Lets the user pick a timestamp format and provider for a file that the parent activity supplies
 * through showFileInfo, then runs the timestamping task. The Continue button is enabled only while
 * the provider spinner holds a TimestampProviderModel. startTimestamping hands the file, format
 * string and provider to TimestampFileTask. Its completion callback logs an analytics event, and
 * on success it saves the chosen format and provider for next time before opening
 * TimestampDoneActivity. Returning from the provider settings screen reloads the providers and
 * rechecks the selection.
 */
package com.belvovio.ddna.timestamp.ui.timestamping

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.task.AsyncTaskResult
import com.belvovio.ddna.controller.task.CryptokiAsyncTask
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.core.BaseBit4idApplication
import com.belvovio.ddna.core.CoreWidgetsNotifier
import com.belvovio.ddna.core.helpers.PreferencesHelper
import com.belvovio.ddna.model.GAnalyticsEvent
import com.belvovio.ddna.model.configuration.FileInfo
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.model.TimestampMakerResult
import com.belvovio.ddna.timestamp.tasks.TimestampFileTask
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity
import com.belvovio.ddna.timestamp.utils.TimestampUIUtility
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt generates Hilt_TimestampTypeSelectionActivity as a subclass of TimestampMakerActivity,
 * which supplies the showFileInfo hook overridden below; providersRepository is injected during
 * super.onCreate, before anything reads it.
 */
@AndroidEntryPoint(TimestampMakerActivity::class)
class TimestampTypeSelectionActivity : Hilt_TimestampTypeSelectionActivity() {

    @Inject
    lateinit var providersRepository: TimestampProviderRepository

    /**
     * Tags the settings launch so onActivityResult can recognise its return; the result code is
     * not checked, so providers reload whether or not one was added.
     */
    private val REQUEST_CODE_ADD_TIMESTAMP_PROVIDER = 4001

    private val preferencesHelper: PreferencesHelper by lazy {
        PreferencesHelper(this)
    }

    private var selectedFileInfo: FileInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timestamp_type_selection)

        // The Continue button is configured before providers load, so its first enabled state is
        // computed while the provider spinner has no adapter and comes out false; it is rechecked
        // in onTimestampFormatSelected and onActivityResult.
        configureUI()
        configureButtonContinue()
        configureTimestampFormatsSpinner()
        loadTimestampProviders()
        updateUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_ADD_TIMESTAMP_PROVIDER) {
            loadTimestampProviders()
            updateUI()
            // A newly added provider can make the selection valid without the format spinner
            // reporting a change, so Continue is rechecked here too.
            findViewById<Button>(R.id.buttonContinue).isEnabled = selectionIsValid()
        }
    }

    private fun configureUI() {
        setupHeader(true)

        val buttonAddTimestampProvider: Button = findViewById(R.id.buttonAddTimestampProvider)
        buttonAddTimestampProvider.setOnClickListener {
            startActivityForResult(
                SettingsTimestampActivity.newIntent(this, true),
                REQUEST_CODE_ADD_TIMESTAMP_PROVIDER
            )
        }
    }

    private fun configureButtonContinue() {
        val buttonContinue: Button = findViewById(R.id.buttonContinue)
        buttonContinue.isEnabled = selectionIsValid()

        buttonContinue.setOnClickListener {
            // Validity is checked again at click time, and nothing starts until showFileInfo has
            // stored a file.
            if (selectionIsValid()) {
                selectedFileInfo?.let { fileInfo ->
                    startTimestamping(fileInfo)
                }
            }
        }
    }

    private fun configureTimestampFormatsSpinner() {

        val spinner = findViewById<Spinner>(R.id.spinnerTimestampFormats)
        spinner.setAdapter(TimestampUIUtility.createTimestampFormatsAdapter(this))

        val lastUsedFormat = preferencesHelper.lastUsedFormatTimestamp
        // The stored value is a spinner position; a negative one is skipped, which leaves the
        // spinner on its first item.
        if (lastUsedFormat >= 0)
            spinner.setSelection(lastUsedFormat)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = spinner.adapter.getItem(position)
                // Only String entries count as formats; the same string is later passed to the
                // task and to analytics.
                if (item is String)
                    onTimestampFormatSelected(item)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
    }

    private fun loadTimestampProviders() {

        val spinner = findViewById<Spinner>(R.id.spinnerTimestampProvider)
        // The adapter is rebuilt from the repository on each call, and the last used provider is
        // found with ArrayAdapter.getPosition, which compares items by equals.
        spinner.setAdapter(TimestampUIUtility.createTimestampProvidersAdapter(this, providersRepository.getAll()))

        providersRepository.getLastUsedProvider()?.let {
            spinner.setSelection((spinner.adapter as ArrayAdapter<TimestampProviderModel>).getPosition(it))
        }
    }

    private fun updateUI() {
        val count = providersRepository.count()
        // With no providers, only the add button shows. Otherwise the provider controls show
        // unless ConfigurationManager reports a non-empty static timestamp, in which case they are
        // hidden but their selection still decides whether Continue is enabled.
        if (count == 0) {
            findViewById<TextView>(R.id.textViewProvider).visibility = View.GONE
            findViewById<Spinner>(R.id.spinnerTimestampProvider).visibility = View.GONE
            findViewById<Button>(R.id.buttonAddTimestampProvider).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textViewProvider).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.spinnerTimestampProvider).visibility = View.VISIBLE
            val staticTimestamp = ConfigurationManager.getStaticTimestamp(this)
            if(staticTimestamp.isNotEmpty()) {
                findViewById<TextView>(R.id.textViewProvider).visibility = View.GONE
                findViewById<Spinner>(R.id.spinnerTimestampProvider).visibility = View.GONE
            }
            findViewById<Button>(R.id.buttonAddTimestampProvider).visibility = View.GONE
        }
    }

    fun onTimestampFormatSelected(format: String) {
        findViewById<TextView>(R.id.textViewTimestampFormatDescr).text = TimestampUIUtility.getTimestampFormatDescription(this, format)
        findViewById<Button>(R.id.buttonContinue).isEnabled = selectionIsValid()
    }

    /**
     * Returns false when the provider spinner has no adapter or no items; the format spinner is
     * not checked.
     */
    private fun selectionIsValid(): Boolean {
        val providerListItem = findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem

        return providerListItem is TimestampProviderModel
    }

    /**
     * A null argument leaves its views untouched; only a non-null fileInfo sets selectedFileInfo,
     * which Continue needs before it starts the task.
     */
    override fun showFileInfo(fileInfo: FileInfo?, fileSize: String?) {
        fileInfo?.let {
            findViewById<TextView>(R.id.fileName).text = fileInfo.name
            findViewById<TextView>(R.id.fileType).text = fileInfo.mimeType
            selectedFileInfo = fileInfo
        }

        fileSize?.let {
            findViewById<TextView>(R.id.fileSize).text = fileSize
        }
    }

    private fun logEvent(success: Boolean) {
        // The package name fills the source field of the analytics event, next to the format
        // string, the provider URL and the outcome.
        val sourceMimeType = packageName
        val mimeType = findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItem as String
        val provider = findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel
        BaseBit4idApplication.log(
            GAnalyticsEvent.timestamp(
                sourceMimeType, mimeType, provider.url, success
            )
        )
    }

    private fun startTimestamping(selectedFileInfo: FileInfo) {
        TimestampFileTask(this).apply {
            setTaskCompletedListener(object : CryptokiAsyncTask.OnTaskCompletedListener<TimestampMakerResult> {
                // A null result, a result carrying an exception (whose message is shown) and a
                // result with no value all count as failure; each logs false and shows a message.
                override fun taskCompleted(result: AsyncTaskResult<TimestampMakerResult>?) {
                    if (result != null) {
                        if (result.exception != null) {
                            logEvent(false)
                            showMessage(result.exception.message, true)
                        } else {
                            result.value?.let { timestampMakerResult ->
                                logEvent(true)

                                // On success, widgets are told to refresh, then the format
                                // position and provider are saved so the next visit preselects
                                // them.
                                CoreWidgetsNotifier.notifyToForceRefresh(applicationContext)



                                preferencesHelper.lastUsedFormatTimestamp =
                                    findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItemPosition
                                providersRepository.setLastUsedProvider(
                                    findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel)

                                val doneActivityIntent = Intent(
                                    this@TimestampTypeSelectionActivity,
                                    TimestampDoneActivity::class.java
                                )
                                // The done screen always gets the share flag set to true; each
                                // path extra is added only when the result has it.
                                doneActivityIntent.putExtra(
                                    TimestampDoneActivity.SHARE_TIMESTAMPED_FILE,
                                    true
                                )
                                timestampMakerResult.timestampedFile?.let {
                                    doneActivityIntent.putExtra(
                                        TimestampDoneActivity.TIMESTAMPED_FILE_PATH,
                                        it
                                    )
                                }
                                timestampMakerResult.sourceFile?.let {
                                    doneActivityIntent.putExtra(
                                        TimestampDoneActivity.TIMESTAMPED_SOURCE_FILE_PATH,
                                        it
                                    )
                                }


                                startActivity(doneActivityIntent)
                                finish()
                            } ?: run {
                                logEvent(false)
                                showMessage(getString(R.string.timestamp_failed), true)
                            }
                        }
                    } else {
                        logEvent(false)
                        showMessage(getString(R.string.timestamp_failed), true)
                    }

                    // Runs for every outcome, so the activity closes whether or not timestamping
                    // worked.
                    finish()
                }
            })

            // The spinners are read here, so the task uses the selection as it stood when Continue
            // was tapped.
            execute(
                selectedFileInfo,
                findViewById<Spinner>(R.id.spinnerTimestampFormats).selectedItem as String,
                findViewById<Spinner>(R.id.spinnerTimestampProvider).selectedItem as TimestampProviderModel,
                this@TimestampTypeSelectionActivity)
        }
    }
}
