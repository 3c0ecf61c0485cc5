/*
 * Screen where the user picks a country from a list loaded by SelectCountryViewModel, which also
 * saves the chosen language. Each onResume asks the view model to load the list. The view model
 * answers through the countryListActions LiveData, and doCountryListAction sends each action
 * either to populateCountryList or to updateLanguageClicked. A tap on a row goes to
 * viewModel.selectLanguage by position, and the matching SetLanguage action saves that country. A
 * local broadcast about link downloads hides the list while links download and reloads it when
 * they finish. The runFromSettings flag decides whether confirming opens HomeActivity or just goes
 * back.
 */
package com.belvovio.ddna.view.selectcountry

import com.belvovio.ddna.view.TaskActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.HomeActivity
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.view.selectcountry.adapter.CountryListAdapter
import com.belvovio.ddna.view.selectcountry.models.CountryListActions
import com.belvovio.ddna.view.selectcountry.viewmodel.SelectCountryViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(TaskActivity::class)
class SelectCountryActivity() : Hilt_SelectCountryActivity(), CountryListAdapter.OnItemClickListener {

    /**
     * Set once in onCreate from the intent extra. When true, a saved language never skips this
     * screen, and confirm returns to the caller instead of opening home.
     */
    private var runFromSettings = false

    private val viewModel: SelectCountryViewModel by viewModels()

    private lateinit var countryListAdapter: CountryListAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country)


        // Opened from settings: this adds the tab bar and header and relabels the confirm button
        // for bookmarking.
        if (intent.getBooleanExtra("runFromSettings", false)) {
            runFromSettings = true
            injectTabBar(findViewById<LinearLayout>(R.id.bottomNavBar).id, true)
            setupHeader(true)

            findViewById<Button>(R.id.confirmBtn).text = getString(R.string.bookmark_confirm)
        }

        // With a language already saved, confirm is usable at once; otherwise it is enabled only
        // after the first pick in updateLanguageClicked.
        if (PrefUtils.getLanguage("").isNotEmpty()) {
            setConfirmBtnEnabled(true)
        }

        setupRecyclerViewAdapter()

        // Every list result and selection from the view model arrives here, bound to this
        // activity's lifecycle.
        viewModel.countryListActions.observe(this) { action -> doCountryListAction(action) }

        // The receiver is registered here and removed in onDestroy, so download updates still
        // arrive while the screen is paused.
        registerBroadcastReceiverDownloadSites()

        FontUtils.setAllTextView(findViewById<LinearLayout>(R.id.mainView), applicationContext)

        findViewById<Button>(R.id.confirmBtn).setOnClickListener {
            if (!runFromSettings) {
                goToHome()
            } else {
                onBackPressed()
            }
        }
    }

    /**
     * A disabled button is also dimmed to 30% opacity, so its state is visible.
     */
    private fun setConfirmBtnEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<Button>(R.id.confirmBtn).isEnabled = true
            findViewById<Button>(R.id.confirmBtn).alpha = 1f
        } else {
            findViewById<Button>(R.id.confirmBtn).isEnabled = false
            findViewById<Button>(R.id.confirmBtn).alpha = .3f
        }
    }

    private fun goToHome() {
        val intent = Intent(this@SelectCountryActivity, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcastReceiverDownloadSites()
    }

    /**
     * DOWNLOAD_LINKS_STARTED swaps the list for the progress bar. DOWNLOAD_LINKS_FINISHED reloads,
     * and populateCountryList then restores visibility. Other statuses and actions are ignored.
     */
    private val broadcastReceiverDownloadList: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            when (intent.action) {
                "BROADCAST_ACTION_DOWNLOAD_LINKS" -> {
                    val extras = intent.extras
                    val status = extras?.get("DOWNLOAD_LINKS_TAG_STATUS")
                    if (status == "DOWNLOAD_LINKS_STARTED") {

                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.countriesRecyclerView).visibility = View.GONE
                    } else if (status == "DOWNLOAD_LINKS_FINISHED") {
                        viewModel.loadCountriesList()
                    }
                }
            }
        }
    }

    private fun registerBroadcastReceiverDownloadSites() {
        val intentFilterDownloadLinks = IntentFilter(
            "BROADCAST_ACTION_DOWNLOAD_LINKS")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiverDownloadList, intentFilterDownloadLinks
        )
    }

    private fun unregisterBroadcastReceiverDownloadSites() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            broadcastReceiverDownloadList)
    }

    private fun setupRecyclerViewAdapter() {
        // The size is not fixed because the adapter's list is replaced on every load.
        linearLayoutManager = LinearLayoutManager(this)

        countryListAdapter = CountryListAdapter(this)

        findViewById<RecyclerView>(R.id.countriesRecyclerView).apply {
            adapter = countryListAdapter
            setHasFixedSize(false)
            layoutManager = linearLayoutManager
        }
    }

    /**
     * Action types other than these two are ignored.
     */
    private fun doCountryListAction(action: CountryListActions<List<BookmarkCountry>>) {
        when (action) {
            is CountryListActions.LoadCountryList -> {
                populateCountryList(action.data)
            }

            is CountryListActions.SetLanguage -> {
                updateLanguageClicked(action.index)
            }

            else -> {}
        }
    }

    /**
     * There are three outcomes. A first run with a saved language that still matches goes straight
     * home. A non-empty list otherwise becomes visible. An empty list goes home on a first run, or
     * leaves the list hidden from settings.
     */
    private fun populateCountryList(countries: List<BookmarkCountry>) {
        if (countries.isNotEmpty()) {
            countryListAdapter.countries = countries.toMutableList()

            if (!runFromSettings && PrefUtils.getLanguage("").isNotEmpty()) {
                // A saved language that still matches a listed country skips the selection screen
                if (countryListAdapter.countries.any { it.name == PrefUtils.getLanguage("") }) {
                    goToHome()
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<TextView>(R.id.activityTitle).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.activitySubtitle).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.countriesRecyclerView).visibility = View.VISIBLE

                    findViewById<Button>(R.id.confirmBtn).visibility = View.VISIBLE
                    // The saved language no longer matches any listed country name, so it is
                    // overwritten and the next isNotEmpty check no longer treats it as chosen.
                    PrefUtils.putLanguage("")
                }
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<TextView>(R.id.activityTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.activitySubtitle).visibility = View.VISIBLE

                findViewById<Button>(R.id.confirmBtn).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.countriesRecyclerView).visibility = View.VISIBLE

            }
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            // With nothing to choose from, a first-run user is sent on to home rather than left on
            // an empty screen.
            if (!runFromSettings) {
                goToHome()
            } else findViewById<RecyclerView>(R.id.countriesRecyclerView).visibility =
                View.GONE
        }
    }

    /**
     * The index is a position in the adapter's current list. After the save, every row is redrawn
     * so each one reflects the new choice.
     */
    private fun updateLanguageClicked(index: Int) {
        viewModel.saveLanguage(countryListAdapter.countries.get(index), this)
        countryListAdapter.notifyDataSetChanged()

        if (findViewById<Button>(R.id.confirmBtn).isEnabled == false) {
            setConfirmBtnEnabled(true)
        }
    }

    /**
     * The clicked country is turned into its position and passed to the view model.
     * updateLanguageClicked reads the index from a SetLanguage action against this same adapter
     * list.
     */
    override fun onItemClick(country: BookmarkCountry, itemView: View) {
        viewModel.selectLanguage(countryListAdapter.countries.indexOf(country))
    }

    /**
     * Reloads every time the screen becomes visible, including when the user comes back from
     * another screen, so the list and any skip-to-home check use current data.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadCountriesList()
    }
}
