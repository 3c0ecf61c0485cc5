/*
 * Runs a browser-style screen with an address bar, back, forward, refresh, cancel and bookmark
 * buttons over a navigation host that switches between a sites list and a BrowserFragment.
 * HomeViewModel emits HomeActivityActions through LiveData observed in onCreate, and doHomeAction
 * routes each one to a helper that sets text, icons or visibility. The click, touch, editor and
 * focus listeners call back into the view model to load, go back, go forward or change bookmarks.
 * Most toolbar decisions depend on isShowingLocalPage and getCurrentFragment. On creation it may
 * also ask the user to start a scoped storage migration.
 */
package com.belvovio.ddna

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.belvovio.bit4utils.io.FileUtils
import com.belvovio.ddna.controller.PreferencesManager
import com.belvovio.ddna.controller.extensions.showAlertDialog
import com.belvovio.ddna.controller.manager.BluetoothServiceManager
import com.belvovio.ddna.controller.manager.ScopedStorageMigrationServiceManager
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.FontUtils
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.UIAnimations
import com.belvovio.ddna.controller.utils.Utils
import com.belvovio.ddna.listeners.OnKeyboardToggleListener
import com.belvovio.ddna.models.HomeActivityActions
import com.belvovio.ddna.ui.fragment.BrowserFragment
import com.belvovio.ddna.view.NFCActivity
import com.belvovio.ddna.view.ProfileTypeSelection
import com.belvovio.ddna.view.TaskActivity
import com.belvovio.ddna.viewmodel.HomeViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import javax.inject.Inject

/**
 * Hilt generates Hilt_HomeActivity with NFCActivity as its base, so helpers called here but not
 * defined in this class, such as injectTabBar, hideKeyboard, addKeyboardToggleListener and
 * enableActivity, come from that chain.
 */
@AndroidEntryPoint(NFCActivity::class)
class HomeActivity : Hilt_HomeActivity(), OnKeyboardToggleListener {

    /**
     * Recomputed on every global layout of mainView: it is true when the root view is more than
     * 200 dp taller than mainView. For example, at a density of 2.75 the threshold is 550 px, so a
     * 900 px gap sets it.
     */
    private var keyboardShown = false
    /**
     * Assigned in onCreate from the navigation host; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navigationController: NavController

    /**
     * Hilt injects this during super.onCreate, so it can be used from there on.
     * startScopedStorageMigration needs it.
     */
    @Inject
    lateinit var storageMigrationManager: ScopedStorageMigrationServiceManager

    /**
     * Lazily created and scoped to the activity, so it survives configuration changes along with
     * the LiveData it exposes.
     */
    private val viewModel: HomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_home)

        // When the launching intent carries region_matched_action, the Bluetooth manager singleton
        // is told the phone was found before any UI setup.
        if (intent.action != null && "region_matched_action" == intent.action) {
            BluetoothServiceManager.getInstance().notifyPhoneFound(this)
        }
        addKeyboardToggleListener(this)
        // This must run before loadWebViewFragment near the end of onCreate, which navigates with
        // this controller.
        navigationController = findNavController(R.id.navigationHostFragment)
        injectTabBar(findViewById<LinearLayout>(R.id.bottomNavBar).id, true)

        findViewById<ProgressBar>(R.id.progressBar)
            .progressTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.colorAlternative)
            )

        // A global layout listener fires on every layout pass, including when the soft keyboard
        // resizes the window.
        findViewById<RelativeLayout>(R.id.mainView).viewTreeObserver.addOnGlobalLayoutListener {
            keyboardShown =
                findViewById<RelativeLayout>(R.id.mainView).rootView.height - findViewById<RelativeLayout>(
                    R.id.mainView
                ).height > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics)
        }

        // The sites-list toolbar state is applied before configureAddressEditText attaches its
        // TextWatcher. Because of this order, setting the placeholder text here does not trigger
        // the watcher's hide-refresh and show-cancel logic.
        configureMainButtonsForSitesList()
        configureActionMainButtons()
        configureAddressEditText()

        // This replaces the main thread's StrictMode policy with one built only with
        // permitNetwork, so network calls on this thread do not count as violations.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitNetwork().build())

        FontUtils.setAllTextView(findViewById<RelativeLayout>(R.id.mainView), applicationContext)


        // The observer is tied to the activity lifecycle. LiveData delivers the latest action
        // again when the activity observes anew, for example after recreation.
        viewModel.homeActions.observe(this) { homeAction ->
            doHomeAction(homeAction)
        }

        // getStringExtra can return null. In that case loadWebViewFragment only navigates to the
        // browser and loads nothing.
        if (intent.hasExtra(CUSTOM_URL)) {
            loadWebViewFragment(intent.getStringExtra(CUSTOM_URL))
        }

        // The migration prompt requires three things: the migration has not run, legacy files
        // exist, and at least one profile is saved. The preference check comes first, so the
        // folder scans are skipped once the migration has run.
        if (!PreferencesManager.isScopedStorageMigrationExecuted() && hasSignedFilesInLegacyStorage() && PrefUtils.loadProfiles().isNotEmpty()) {
            startScopedStorageMigration()
        }
    }

    private fun showButtonForceCrashForCrashlytics() {
        val crashButton = Button(this)
        crashButton.text = "Test Crash"
        crashButton.setOnClickListener {
            throw RuntimeException("Test Crash")
        }
        addContentView(
            crashButton, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Counts files in the configured document folder under Documents and then under Downloads. It
     * returns true at the first folder with a count above zero, so Downloads is scanned only when
     * Documents is empty.
     */
    private fun hasSignedFilesInLegacyStorage(): Boolean {
        var signedFilesFolder =
            FileUtils.getStorageDir(Environment.DIRECTORY_DOCUMENTS, ConfigurationManager.getDocumentFolderName(this))

        var files = com.belvovio.ddna.controller.utils.FileUtils.getFileCountFromFolder(signedFilesFolder)
        if (files > 0) return true

        signedFilesFolder =
            FileUtils.getStorageDir(Environment.DIRECTORY_DOWNLOADS, ConfigurationManager.getDocumentFolderName(this))
        files = com.belvovio.ddna.controller.utils.FileUtils.getFileCountFromFolder(signedFilesFolder)
        if (files > 0) return true

        return false
    }

    /**
     * The dialog offers only an OK button. Pressing it dismisses the dialog, marks the migration
     * as loading in preferences and then starts it, so the flag is already set when the migration
     * begins.
     */
    private fun startScopedStorageMigration() {
        showAlertDialog(
            R.string.scopedstorage_migration_service_alert_title,
            R.string.scopedstorage_migration_service_alert_content,
            R.string.ok,
            null,
            null,
            false,
            object : TaskActivity.AlertDialogButtonListener {
                override fun onButtonClick(
                    dialog: DialogInterface,
                    buttonPositive: Boolean,
                    buttonNegative: Boolean,
                    dismiss: Boolean
                ) {
                    dialog.dismiss()
                    PreferencesManager.setScopedStorageMigrationLoading(true)
                    storageMigrationManager.startMigration()
                }
            }
        )
    }

    /**
     * Each action subtype maps to exactly one helper. Subtypes not listed fall through to the
     * empty else branch and are ignored.
     */
    private fun doHomeAction(homeAction: HomeActivityActions) {
        when (homeAction) {
            is HomeActivityActions.UpdateProgress -> {
                updateProgress(homeAction.progress)
            }

            is HomeActivityActions.ChangeIconFavButton -> {
                changeIconFav(homeAction.isFav)
            }

            is HomeActivityActions.SetVisibilityCancelAddress -> {
                setVisibilityCancelAddress(homeAction.visible)
            }

            is HomeActivityActions.SetVisibilitySSLIcon -> {
                setVisibilitySSLIcon(homeAction.visible)
            }

            is HomeActivityActions.SetVisibilityForwardButton -> {
                setVisibilityForwardBrowser(homeAction.visible)
            }

            is HomeActivityActions.SetVisibilityRefreshButton -> {
                setVisibilityRefresh(homeAction.visible)
            }

            is HomeActivityActions.SetVisibilityFavButton -> {
                setVisibilityFavButton(homeAction.visible)
            }

            is HomeActivityActions.SetVisibilityWebIcon -> {
                setVisibilityWebIcon(homeAction.visible)
            }

            is HomeActivityActions.SetHeaderVisibility -> {
               setHeaderVisibility(homeAction.visible)
            }

            is HomeActivityActions.ConfigureUIForSitesListFragment -> {
                configureMainButtonsForSitesList()
            }

            is HomeActivityActions.ConfigureUIForBrowserFragment -> {
                configureMainButtonsForBrowser(homeAction.url)
            }

            is HomeActivityActions.SetTextAddressEditText -> {
                // setText fires the address bar's TextWatcher, which hides refresh and bookmark
                // and shows cancel.
                findViewById<EditText>(R.id.addressEditText).setText(homeAction.url)
            }

            is HomeActivityActions.GoToBrowserFragment -> {
                loadWebViewFragment(homeAction.url)
            }

            is HomeActivityActions.ShowAlertRemoveBookmark -> {
               showAlertRemoveFavourite(homeAction.url)
            }

            is HomeActivityActions.ShowConfigureProfileDialog -> {
                showConfigureProfileDialog()
            }

            is HomeActivityActions.EnableActivity -> {
                setEnabledActivity(homeAction.enable)
            }

            is HomeActivityActions.ShowMessage -> {
                // With a backToHome value, the three-argument showMessage is called; otherwise the
                // two-argument one is.
                homeAction.backToHome?.let {
                    showMessage(homeAction.msg, homeAction.error, it)
                } ?: showMessage(homeAction.msg, homeAction.error)
            }

            else -> {

            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return navigationController.navigateUp()
    }

    private fun configureActionMainButtons() {
        // In the browser, this goes back in web history when possible and otherwise shows the
        // header and returns to the sites list. Outside the browser it falls back to
        // onBackPressed.
        findViewById<ImageView>(R.id.backBrowserButton).setOnClickListener {
            val fragment = getCurrentFragment()

            if (fragment is BrowserFragment) {
                if (fragment.canWebViewGoBack()) {
                    viewModel.onBackBrowser()
                } else {
                    // back home if cannot go back in browser
                    viewModel.setHeaderVisibility(true)
                    navigationController.navigate(R.id.goBackToSitesList)
                }
            } else {
                onBackPressed() // back ui if can't at all
            }
        }

        // In the browser it only acts when the web view can go forward. On any other fragment it
        // pops the navigation back stack instead.
        findViewById<ImageView>(R.id.forwardBrowserButton).setOnClickListener {
            val fragment = getCurrentFragment()

            if (fragment is BrowserFragment) {
                if (fragment.canWebViewGoForward()) {
                    viewModel.onForwardBrowser()
                }
            } else {
                navigationController.popBackStack()
            }
        }

        // Focus is cleared after the refresh request. The focus listener then hides cancel and
        // sets refresh and bookmark according to the current page.
        findViewById<ImageView>(R.id.refreshButton).setOnClickListener {
            hideKeyboard()
            viewModel.refreshPage()
            findViewById<EditText>(R.id.addressEditText).clearFocus()
        }

        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            hideKeyboard()

            // viene premuto per uscire dall'editText
            findViewById<EditText>(R.id.addressEditText).clearFocus()
            // On a web page the refresh and bookmark buttons come back. On the sites list the
            // dimmed placeholder text and web icon are restored instead.
            if (!isShowingLocalPage()) {
                setVisibilityRefresh(true)
                setVisibilityFavButton(true)
                setVisibilityWebIcon(false)
            } else {
                findViewById<EditText>(R.id.addressEditText).setText(getString(R.string.home_url_name))
                findViewById<EditText>(R.id.addressEditText).alpha = 0.2f
                setVisibilityCancelAddress(false)
                setVisibilityRefresh(false)
                setVisibilityFavButton(false)
                setVisibilityWebIcon(true)
            }
        }

        // This only acts in the browser. An unbookmarked page is offered for adding while
        // sitesListSize is below MAX_FAVS; for example, at 60 the limit alert appears. A
        // bookmarked page is offered for removal.
        findViewById<ImageView>(R.id.bookmarksButton).setOnClickListener {
            val fragment = getCurrentFragment()

            if (fragment is BrowserFragment) {
                if (!isActualUrlAFavourite(fragment.getActualUrl())) {
                    // add to bookmarks if not present
                    if (viewModel.sitesListSize < MAX_FAVS) {
                        showAlertAddFavourite(fragment.getActualUrl())
                    } else {
                        showAlertMaxFavourites()
                    }
                } else {
                    showAlertRemoveFavourite(fragment.getActualUrl())
                }
            }
        }
    }

    private fun configureAddressEditText() {
        findViewById<EditText>(R.id.addressEditText).setSelectAllOnFocus(true)
        // Touching the field while it holds the placeholder clears it and restores full opacity.
        // Returning false lets the touch continue, so the field still takes focus and places the
        // cursor.
        findViewById<EditText>(R.id.addressEditText).setOnTouchListener { _: View?, _: MotionEvent? ->
            if (findViewById<EditText>(R.id.addressEditText).text.toString() == getString(R.string.home_url_name)) {
                findViewById<EditText>(R.id.addressEditText).setText("")
                findViewById<EditText>(R.id.addressEditText).alpha = 1f
                setVisibilityWebIcon(false)
            }
            false
        }

        findViewById<EditText>(R.id.addressEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // This runs on every text change, including programmatic setText calls. Callers
                // that want other button states must set them after changing the text.
                setVisibilityRefresh(false)
                setVisibilityFavButton(false)
                setVisibilityCancelAddress(true)
            }
        })
        // The keyboard is hidden and focus cleared for every editor action, but a page loads only
        // for IME_ACTION_GO. Empty input loads home_url_name; otherwise the text goes through
        // Utils.buildUrlOrGoogleResearch. From the sites list this navigates to the browser;
        // inside the browser the view model loads it in place. Returning true consumes the action.
        findViewById<EditText>(R.id.addressEditText).setOnEditorActionListener { _, actionId, _ ->
            hideKeyboard()
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (findViewById<EditText>(R.id.addressEditText).text.toString().isEmpty()) {
                    if (isShowingLocalPage()) {
                        loadWebViewFragment(getString(R.string.home_url_name))
                    } else {
                        viewModel.performLoadUrl(getString(R.string.home_url_name))
                    }
                } else {
                    if (isShowingLocalPage()) {
                        loadWebViewFragment(
                            Utils.buildUrlOrGoogleResearch(
                                findViewById<EditText>(R.id.addressEditText).text.toString()
                            )
                        )
                    } else {
                        viewModel.performLoadUrl(
                            Utils.buildUrlOrGoogleResearch(
                                findViewById<EditText>(R.id.addressEditText).text.toString()
                            )
                        )
                    }
                }

                setVisibilityRefresh(true)
                setVisibilityFavButton(true)
                setVisibilityCancelAddress(false)
            }

            findViewById<EditText>(R.id.addressEditText).clearFocus()
            true
        }

        // Gaining focus switches to editing mode and selects all the text. Losing focus hides
        // cancel, and shows refresh and bookmark only when a web page is displayed.
        findViewById<EditText>(R.id.addressEditText).onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            if (focused) {
                setVisibilityRefresh(false)
                setVisibilityFavButton(false)
                setVisibilityCancelAddress(true)
                findViewById<EditText>(R.id.addressEditText).selectAll()
            } else {
                if (!isShowingLocalPage()) {
                    setVisibilityRefresh(true)
                    setVisibilityFavButton(true)
                } else {
                    setVisibilityRefresh(false)
                    setVisibilityFavButton(false)
                }

                setVisibilityCancelAddress(false)
            }
        }
        if ("examplebrand".startsWith("moict", ignoreCase = true)) {
            findViewById<EditText>(R.id.addressEditText).isEnabled = false
        }
    }

    /**
     * This only acts when the requested state differs from the header's current one, and it
     * returns whether anything changed. Header and bottom bar are toggled together. When hiding,
     * the address bar and web container are moved to the top, and the change time is recorded in
     * the view model. For example, hiding twice returns true, then false.
     */
    private fun setHeaderVisibility(visible: Boolean): Boolean {
        if (findViewById<View>(R.id.mHeader).visibility != (if (visible) View.VISIBLE else View.GONE)) {
            findViewById<View>(R.id.mHeader).visibility =
                if (visible) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.bottomNavBar).visibility =
                if (visible) View.VISIBLE else View.GONE

            if (findViewById<View>(R.id.mHeader).visibility == View.GONE) {
                UIAnimations().MoveViewToTop(
                    this,
                    this,
                    R.id.addressBarLayout
                )
                UIAnimations().MoveViewToTop(
                    this,
                    this,
                    R.id.containerWeb
                )
            }

            viewModel.setModifyHeaderVisibilityTime(System.currentTimeMillis())

            return true
        } else {
            return false
        }
    }

    private fun isActualUrlAFavourite(url: String): Boolean {
        var isFav = false
        for (bookmark in PrefUtils.loadBookmarks()) {
            val cleanedUrl =
                url.replace("http://", "")
                    .replace("https://", "")
                    .replace("www.", "")
                    .replace("/", "")
            val bookmarkCleanedUrl = bookmark.url.replace("http://", "")
                .replace("https://", "")
                .replace("www.", "")
                .replace("/", "")
            if (cleanedUrl.lowercase(Locale.getDefault()) == bookmarkCleanedUrl.lowercase(
                    Locale.getDefault()
                )
            ) {
                isFav = true
            }
        }
        return isFav
    }

    override fun onKeyboardShown(keyboardSize: Int) {
    }

    /**
     * This is called through the keyboard toggle listener that onCreate registers.
     */
    override fun onKeyboardHidden() {
        hideNavigationBar()
    }

    private fun configureMainButtonsForSitesList() {
        // The address text is set before the visibility calls. The TextWatcher fires on setText,
        // and the calls below then override what it changed.
        findViewById<ProgressBar>(R.id.progressBar).progress = 0
        findViewById<EditText>(R.id.addressEditText).setText(getString(R.string.home_url_name))
        findViewById<EditText>(R.id.addressEditText).alpha = 0.2f

        setVisibilityBackBrowser(false)
        // Forward is shown when the host's child back stack holds more than one entry, for example
        // 2. The !! throws if the navigation host fragment is missing.
        setVisibilityForwardBrowser(supportFragmentManager.findFragmentById(R.id.navigationHostFragment)?.childFragmentManager?.backStackEntryCount!! > 1)
        setVisibilitySSLIcon(getString(R.string.home_url_name).startsWith("https://"))
        setVisibilityWebIcon(true)
        setVisibilityFavButton(false)
        setVisibilityRefresh(false)
        setVisibilityCancelAddress(false)
    }

    private fun configureMainButtonsForBrowser(url: String) {
        // As in the sites-list version, text is set first so the visibility calls below win over
        // the TextWatcher.
        findViewById<EditText>(R.id.addressEditText).setText(url)
        findViewById<EditText>(R.id.addressEditText).alpha = 1f

        setVisibilityBackBrowser(true)

        val fragment = getCurrentFragment()
        // A current fragment that is not a BrowserFragment leaves forward visibility unchanged.
        // Only a null fragment hides it.
        fragment?.let {
            if (fragment is BrowserFragment) {
                setVisibilityForwardBrowser(fragment.canWebViewGoForward())
            }
        } ?: run {
            setVisibilityForwardBrowser(false)
        }

        setVisibilityWebIcon(false)
        setVisibilityFavButton(true)
        setVisibilityRefresh(true)
        setVisibilityCancelAddress(false)
    }

    /**
     * Returns the host's primaryNavigationFragment, which is the destination currently shown. It
     * is null when the host fragment is absent.
     */
    private fun getCurrentFragment(): Fragment? {
        val navHostFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.navigationHostFragment)
        return navHostFragment?.childFragmentManager?.primaryNavigationFragment
    }

    private fun loadSitesListFragment() {
        configureMainButtonsForSitesList()
        navigationController.navigate(R.id.sitesListFragment, null, NavOptions.Builder().setLaunchSingleTop(true).build())
    }

    /**
     * With a URL, the toolbar is set, the browser is reached with singleTop so an existing browser
     * on top is reused, and the view model loads the page. Without a URL, it only navigates and
     * leaves the toolbar as it is.
     */
    private fun loadWebViewFragment(url: String? = null) {
        url?.let {
            configureMainButtonsForBrowser(it)
            navigationController.navigate(R.id.browserFragment, null, NavOptions.Builder().setLaunchSingleTop(true).build())
            viewModel.performLoadUrl(it)
        } ?: run {
            navigationController.navigate(R.id.browserFragment, null, NavOptions.Builder().setLaunchSingleTop(true).build())
        }
    }

    /**
     * Matches the current destination's label against a literal string, so it depends on the
     * navigation graph label. The !! throws when there is no current destination.
     */
    private fun isShowingLocalPage(): Boolean {
        return navigationController.currentDestination!!.label == "SitesListFragment"
    }

    private fun updateProgress(progressValue: Int) {
        findViewById<ProgressBar>(R.id.progressBar).progress = progressValue
    }

    private fun setVisibilityBackBrowser(visible: Boolean) {
        findViewById<ImageView>(R.id.backBrowserButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setVisibilityForwardBrowser(visible: Boolean) {
        findViewById<ImageView>(R.id.forwardBrowserButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setVisibilitySSLIcon(visible: Boolean) {
        findViewById<ImageView>(R.id.sslLook).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setVisibilityWebIcon(visible: Boolean) {
        findViewById<ImageView>(R.id.webicon).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setVisibilityFavButton(visible: Boolean) {
        findViewById<ImageView>(R.id.bookmarksButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only the drawable changes; whether the page is bookmarked is decided by the caller.
     */
    private fun changeIconFav(isFav: Boolean) {
        if (isFav) {
            findViewById<ImageView>(R.id.bookmarksButton).setImageResource(R.drawable.ic_bookmark_full_new)
        } else {
            findViewById<ImageView>(R.id.bookmarksButton).setImageResource(R.drawable.ic_bookmark_new)
        }
    }

    private fun setVisibilityRefresh(visible: Boolean) {
        findViewById<ImageView>(R.id.refreshButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun setVisibilityCancelAddress(visible: Boolean) {
        findViewById<Button>(R.id.cancelButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    private fun showAlertAddFavourite(url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.add_bookmark))
        val view: View = LayoutInflater.from(
            this
        ).inflate(
            R.layout.text_input_view,
            findViewById<RelativeLayout>(R.id.mainView),
            false
        )
        val input =
            view.findViewById<EditText>(R.id.input)
        try {
            val hostname = URL(url).host
            input.setText(hostname)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        builder.setView(view)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { _: DialogInterface?, _: Int ->
            viewModel.performAddFav(input.text.toString(), url, null)
            findViewById<ImageView>(R.id.bookmarksButton).setImageResource(R.drawable.ic_bookmark_full_new)
        }
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        }
        builder.show()
    }

    private fun showAlertMaxFavourites() {
        val build = AlertDialog.Builder(this)
        // This is a plain notice whose OK button only closes it.
        build.setMessage(getString(R.string.maxFavsReached))
        build.setPositiveButton(
            getString(R.string.ok)
        ) { _: DialogInterface?, _: Int -> }
        build.show()
    }

    /**
     * Confirming asks the view model to delete the bookmark and resets the icon to empty at once.
     * Cancelling changes nothing.
     */
    private fun showAlertRemoveFavourite(url: String) {
        val builder = AlertDialog.Builder(
            this
        )
        builder.setTitle(getString(R.string.warning))
        builder.setMessage(R.string.bookmark_confirm_delete_bookmark)
        builder.setPositiveButton(
            getString(R.string.bookmark_confirm)
        ) { _: DialogInterface?, _: Int ->
            viewModel.performDeleteFav(url)
            findViewById<ImageView>(R.id.bookmarksButton).setImageResource(R.drawable.ic_bookmark_new)
        }
        builder.setNegativeButton(
            R.string.bookmark_cancel
        ) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        }
        builder.show()
    }

    private fun showConfigureProfileDialog() {
        val dialog: AlertDialog.Builder =
            AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setMessage(R.string.no_profiles_configured)
                .setPositiveButton(
                    R.string.add_device
                ) { di: DialogInterface, _: Int ->
                    di.dismiss()
                    // When exactly one device type is supported and remote accounts are allowed,
                    // the remote-account screen opens directly. Otherwise first-time configuration
                    // starts with the single-type flag.
                    val singleDeviceType =
                        ConfigurationManager.getSupportedDeviceTypesCount(this) == 1
                    if (singleDeviceType &&
                        ConfigurationManager.getRemoteAccountSupport(this)
                    ) {
                        startActivity(
                            ProfileTypeSelection.newIntentAddRemoteAccount(this)
                        )
                    } else {
                        startActivity(
                            ProfileTypeSelection.newIntentForFirstConfiguration(
                                this,
                                singleDeviceType
                            )
                        )
                    }
                }
                .setNegativeButton(
                    R.string.cancel_button
                ) { di: DialogInterface, _: Int -> di.dismiss() }
        // The should-configure flag is cleared only if show() returns normally. Any exception from
        // show() is swallowed, and the flag keeps its value.
        try {
            dialog.show()
            PrefUtils.setShouldConfigure(false)
        } catch (ignore: Exception) {
        }
    }

    /**
     * In the browser, back navigates web history through the view model. On the sites list, a
     * second press within Constants.DOUBLE_BACK_PRESS_PERIOD performs the default back. For
     * example, with a period of 2000 ms, presses at t=0 and t=1500 trigger it, while t=0 and
     * t=2500 do not and t=2500 becomes the new first press. The timestamp lives in Constants, not
     * in this instance.
     */
    override fun onBackPressed() {
        // se non in MySites
        if (!isShowingLocalPage()) {
            viewModel.onBackBrowser()
        } else {
            if (Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
                super.onBackPressed()
                Constants.BACK_PRESSED_TIME = 0L
            }
            Constants.BACK_PRESSED_TIME = System.currentTimeMillis()
        }
    }

    override fun onResume() {
        super.onResume()
        // Index 0 is passed to the tab bar every time the activity resumes, including when
        // returning from other screens.
        highlightNavBarButton(0)
    }

    /**
     * This is the home tab action. It navigates only when not already on the sites list, so
     * pressing it there only hides the keyboard and navigation bar.
     */
    override fun goToHome(v: View) {
        hideKeyboard()
        hideNavigationBar()

        if (!isShowingLocalPage()) {
            navigationController.navigate(R.id.goBackToSitesList)
        }
    }

    private fun setEnabledActivity(enabled: Boolean) {
        enableActivity(enabled)
    }

    /**
     * CUSTOM_URL is the intent extra key read in onCreate. MAX_FAVS caps bookmark adding through
     * the sitesListSize comparison.
     */
    companion object {
        const val CUSTOM_URL = "custom_url"
        const val MAX_FAVS = 60
    }
}
