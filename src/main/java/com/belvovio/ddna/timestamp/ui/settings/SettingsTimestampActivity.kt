/*
 * Shows the saved timestamp providers and lets the user open, delete or add one. onCreate sets up
 * the list, the add button and a bottom sheet of add choices. onResume reloads every provider from
 * the repository. A row tap opens the edit screen for that provider, and a swipe deletes it from
 * the repository and then from the adapter. The add choices start either the QR reader or an empty
 * edit screen, and the lateinit sheet must be built in onCreate before it is shown or dismissed.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl
import com.belvovio.ddna.timestamp.ui.settings.adapter.TimestampProviderAdapter
import com.belvovio.ddna.timestamp.ui.settings.callback.SwipeToDeleteCallback
import com.belvovio.ddna.view.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

class SettingsTimestampActivity : BaseActivity() {
    private val providersRepository: TimestampProviderRepository by lazy {
        val dataSource: TimestampProviderDataSource = TimestampProviderDataSourceImpl(applicationContext)
        TimestampProviderRepositoryImpl(dataSource)
    }
    private val providerAdapter: TimestampProviderAdapter by lazy {
        TimestampProviderAdapter()
    }
    private lateinit var bottomSheetDialog: BottomSheetDialog

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, showAddSelection: Boolean? = false): Intent {
            val intent = Intent(context, SettingsTimestampActivity::class.java)
            intent.putExtra(EXTRA_SHOW_ADD_SELECTION, showAddSelection)
            return intent
        }

        private const val EXTRA_SHOW_ADD_SELECTION = "EXTRA_SHOW_ADD_SELECTION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_timestamp)
        setupHeader(true)
        configureProvidersList()
        configureButtonAddProvider()
        configureBottomSheet()
        // Must come after configureBottomSheet, because openBottomSheet uses the lateinit dialog
        // that it assigns.
        if (intent.getBooleanExtra(EXTRA_SHOW_ADD_SELECTION, false)) {
            openBottomSheet()
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar()
        // Reloading on every resume picks up providers that were added, edited or scanned on the
        // screens this one starts, once the user comes back.
        updateProvidersList()
    }

    override fun onPause() {
        super.onPause()
        // Dismissing on pause means the sheet is no longer open when the user returns from a
        // screen it launched.
        closeBottomSheet()
    }

    /**
     * Cuts at the last line break and keeps what comes before it, so "a\nb\nc" becomes "a\nb";
     * text with no line break is returned unchanged.
     */
    private fun extractTextWithoutCallToAction(value: String): String {
        val cutIndex = value.lastIndexOf("\n")
            if (cutIndex >= 0) {
                return value.substring(0, cutIndex)
            }
        return value
    }

    private fun configureProvidersList() {
        // Build-time brand check: only the main brand keeps the link in the empty state text
        if ("brand-b".contains("brand-a")) {
            val textView = findViewById<TextView>(R.id.textViewEmptyState)
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val text = extractTextWithoutCallToAction(findViewById<TextView>(R.id.textViewEmptyState).text.toString())

            findViewById<TextView>(R.id.textViewEmptyState).text = text
        }

        findViewById<RecyclerView>(R.id.recyclerViewProviders).apply {
            layoutManager = LinearLayoutManager(this@SettingsTimestampActivity, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = providerAdapter
        }

        providerAdapter.onClickListener = { model ->
            startEditTimestampActivity(model)
        }

        // The callback receives the swiped adapter position. The row is removed and the empty
        // state is checked again only when the repository reports a successful delete.
        val swipeToDeleteCallback = SwipeToDeleteCallback(this) { index ->
            val provider = providerAdapter.getItem(index)
            if (deleteProvider(index, provider)) {
                toggleProvidersListVisibility(providerAdapter.itemCount > 0)
            }
        }
        ItemTouchHelper(swipeToDeleteCallback).apply {
            attachToRecyclerView(findViewById(R.id.recyclerViewProviders))
        }
    }

    /**
     * An empty list is made INVISIBLE, so it keeps its layout space. The empty-state text is
     * removed with GONE when rows exist.
     */
    private fun toggleProvidersListVisibility(visible: Boolean) {
        if (visible) {
            findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewEmptyState).visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerViewProviders).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.textViewEmptyState).visibility = View.VISIBLE
        }
    }

    /**
     * Deletes by provider name. The adapter row at position is removed only after the repository
     * returns true, which keeps the list and the stored data in step.
     */
    private fun deleteProvider(position: Int, model: TimestampProviderModel): Boolean {
        hideNavigationBar()
            if (providersRepository.delete(model.name)) {
                providerAdapter.deleteItem(position)
                return true
            }
        return false
    }

    private fun configureButtonAddProvider() {
        findViewById<Button>(R.id.buttonAddProvider).apply {
            setOnClickListener {
                openBottomSheet()
            }
        }
    }

    private fun configureBottomSheet() {
        // These string resource ids serve both as the button labels and as the ids the click
        // handler matches, so each when branch must use the same constant as this array.
        val buttonsIds = arrayOf(R.string.scan_qrcode, R.string.manual, R.string.cancel)
        bottomSheetDialog = showModalDialog(
            getString(R.string.choose_timestamp_format),
            buttonsIds.toIntArray(),
            null,
            { _, buttonId ->
                when (buttonId) {
                    R.string.scan_qrcode -> {
                        startQRCodeReaderActivity()
                        // Closes this screen after starting the next one only when it was launched
                        // for a result. Otherwise it stays underneath, and onResume reloads its
                        // list on return.
                        finishActivityIfHasParent()
                    }
                    R.string.manual -> {
                        startEditTimestampActivity()
                        finishActivityIfHasParent()
                    }
                    R.string.cancel -> {
                        closeBottomSheet()
                    }
                }
            })
    }

    private fun updateProvidersList() {
        providerAdapter.providers = providersRepository.getAll()
        toggleProvidersListVisibility(providerAdapter.itemCount > 0)
    }

    private fun startEditTimestampActivity(model: TimestampProviderModel? = null) {
        // A null model means a new provider, so the edit screen opens with editing false; a tapped
        // row passes its model with editing true.
        val isEditing = model != null
        startActivity(SettingsEditTimestampActivity.newIntent(this, model, isEditing))
    }

    private fun startQRCodeReaderActivity() {
        startActivity(SettingsTimestampQRCodeReaderActivity.newIntent(this))
    }

    private fun finishActivityIfHasParent() {
        // callingActivity is non-null only when this activity was started with
        // startActivityForResult, so a plain launch keeps it in the back stack.
        if(callingActivity != null) {
            finish()
        }
    }

    private fun openBottomSheet() {
        bottomSheetDialog.show()
    }

    private fun closeBottomSheet() {
        bottomSheetDialog.dismiss()
    }
}
