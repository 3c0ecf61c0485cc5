/*
 * Shows the saved bookmarks on the home screen and offers sign, verify, history and timestamp
 * actions. Bookmark data arrives through the activity-scoped HomeViewModel's sitesListActions
 * LiveData. onResume asks the view model to reload the list, and a local broadcast reporting
 * finished link downloads asks again. The sign, verify and timestamp buttons open a system picker,
 * the gallery or the camera with startActivityForResult. onActivityResult then matches each
 * request code to the activity that gets the chosen content Uri and its MIME type. The camera flow
 * keeps the temp file path in a field between starting the capture and handling its result.
 */
package com.belvovio.ddna.ui.fragment

import androidx.fragment.app.Fragment
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvovio.ddna.Constants
import com.belvovio.ddna.R
import com.belvovio.ddna.adapter.SitesListAdapter
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter
import com.belvovio.ddna.controller.security.CryptokiProvider
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.FileUtils
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.Utils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.models.SitesListFragmentActions
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.ui.timestamping.TimestampTypeSelectionActivity
import com.belvovio.ddna.view.HistoryActivity
import com.belvovio.ddna.view.SignActivity
import com.belvovio.ddna.view.TaskActivity
import com.belvovio.ddna.view.VerifyActivity
import com.belvovio.ddna.viewmodel.HomeViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
class SitesListFragment : Hilt_SitesListFragment(), SitesListAdapter.OnItemClickListener {

    /**
     * Set each time chooseFileForTimestamping shows the option sheet. The option listener
     * dismisses it, which works because the listener can only fire after show(), and show() runs
     * after this field is assigned.
     */
    private lateinit var actionMenu: BottomSheetDialog
    /**
     * activityViewModels gives this fragment the same HomeViewModel instance as its host activity.
     * Requests such as loadSitesList, showMessage and goToBrowserFragment therefore go through
     * state shared at activity scope.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    /**
     * Read only in onResume, where a provider count of zero leaves the timestamp button visible
     * but disabled.
     */
    @Inject
    lateinit var timestampProviderRepository: TimestampProviderRepository

    private lateinit var sitesListAdapter: SitesListAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Stays null until requestCameraPhoto starts a capture. The camera result handler skips the
     * timestamp flow while it is null.
     */
    private var currentPhotoPathFromExternalSource: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_home_sites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CryptokiProvider.getInstance().closeSession(activity)

        // The adapter is created before the observer is attached, because populateSitesList writes
        // to the lateinit sitesListAdapter and would fail if it were not yet set.
        setupRecyclerViewAdapter()
        // Observing with viewLifecycleOwner removes the subscription when the view is destroyed.
        // The !! assumes the view model never posts a null action.
        viewModel.sitesListActions.observe(viewLifecycleOwner, { sitesListFragmentActions: SitesListFragmentActions<*>? ->
            doSitesListAction(sitesListFragmentActions!!)
        })

        configureMainButtons()
        // Must run after the view exists, because the receiver's reload reaches the list only
        // through the observer set up above.
        registerBroadcastReceiverDownloadSites()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated. LocalBroadcastManager keeps the receiver
        // until this call.
        unregisterBroadcastReceiverDownloadSites()
    }

    private fun registerBroadcastReceiverDownloadSites() {
        // The sender must use LocalBroadcastManager in the same process with exactly this action
        // string, which onReceive checks again.
        val intentFilter = IntentFilter("BROADCAST_ACTION_DOWNLOAD_LINKS")
        LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(broadcastReceiverDownloadList, intentFilter)
    }

    private fun unregisterBroadcastReceiverDownloadSites() {
        LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(broadcastReceiverDownloadList)
    }

    /**
     * Reloads bookmarks only when the DOWNLOAD_LINKS_TAG_STATUS extra equals
     * DOWNLOAD_LINKS_FINISHED. Other statuses, missing extras or a non-String value are ignored.
     * The reloaded list comes back through sitesListActions, not through this receiver.
     */
    private val broadcastReceiverDownloadList: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            if (intent.action != null && intent.action == "BROADCAST_ACTION_DOWNLOAD_LINKS") {
                val extras = intent.extras
                if (extras != null && extras["DOWNLOAD_LINKS_TAG_STATUS"] == "DOWNLOAD_LINKS_FINISHED") {
                    viewModel.loadSitesList()
                }
            }
        }
    }

    /**
     * Sign checks free space here, and openFileBrowser checks it again. In the low-space case this
     * path calls showMessage with two true flags, while openFileBrowser passes a single false.
     */
    private fun configureMainButtons() {
        requireView().findViewById<View>(R.id.signButton).setOnClickListener { view: View? ->
            if (FileUtils.getAvailableFreeSpace() > Constants.MINIMUM_FREE_SPACE) openFileBrowser(OPEN_DOCUMENT_FOR_SIGN) else
                viewModel.showMessage(getString(R.string.low_free_space), true, true)

        }
        requireView().findViewById<View>(R.id.historyButton).setOnClickListener { view: View? -> startActivity(Intent(activity, HistoryActivity::class.java)) }
        // Verify builds its picker inline with no free-space check. When the media provider is not
        // supported it falls back to ACTION_PICK, while openFileBrowser falls back to
        // ACTION_GET_CONTENT.
        requireView().findViewById<View>(R.id.verifyButton).setOnClickListener { view: View? ->
            val intent = Intent()
            if (Utils.isMediaProviderSupported(requireActivity())) {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
            } else {
                intent.action = Intent.ACTION_PICK
            }
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, OPEN_DOCUMENT_FOR_VERIFY)
        }
        requireView().findViewById<View>(R.id.timestampButton).setOnClickListener { view: View? -> chooseFileForTimestamping() }
    }

    private fun setupRecyclerViewAdapter() {
        linearLayoutManager = LinearLayoutManager(activity)
        sitesListAdapter = SitesListAdapter(this)

        requireView().findViewById<RecyclerView>(R.id.sitesRecyclerView).apply {
            adapter = sitesListAdapter
            // false lets the RecyclerView measure itself again when the adapter's item count
            // changes.
            setHasFixedSize(false)
            layoutManager = linearLayoutManager
        }
    }

    /**
     * Only LoadSitesList actions are handled, and any other subtype is ignored. The cast is
     * unchecked, so data is assumed to be a list of nullable Bookmark.
     */
    private fun doSitesListAction(sitesListFragmentActions: SitesListFragmentActions<*>) {
        if (sitesListFragmentActions is SitesListFragmentActions.LoadSitesList) {
            populateSitesList(sitesListFragmentActions.data as List<Bookmark?>)
        }
    }


    /**
     * Updates that arrive while the fragment is not resumed are dropped. onResume calls
     * loadSitesList, so the list refreshes on return. For example, [a, null, b] gives the adapter
     * [a, b] and shows the list. An empty list hides the RecyclerView and shows the no_bookmarks
     * text.
     */
    private fun populateSitesList(sitesList: List<Bookmark?>) {
        if (isResumed) {
            if (sitesList.isNotEmpty()) {
                sitesListAdapter.sites = sitesList.filterNotNull()
                requireView().findViewById<RecyclerView>(R.id.sitesRecyclerView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.no_bookmarks).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.sitesRecyclerView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.no_bookmarks).visibility = View.VISIBLE
            }
        }
    }

    /**
     * onResume uses these enable and disable pairs. Alpha 0.5 makes a disabled button look dimmed,
     * and 1.0 restores it.
     */
    private fun enableSignButton() {
        requireView().findViewById<LinearLayout>(R.id.signButton).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.signButton).alpha = 1.0f
    }

    private fun disableSignButton() {
        requireView().findViewById<LinearLayout>(R.id.signButton).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.signButton).alpha = 0.5f
    }

    private fun enableTimestampButton() {
        requireView().findViewById<LinearLayout>(R.id.timestampButton).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.timestampButton).alpha = 1.0f
    }

    private fun disableTimestampButton() {
        requireView().findViewById<LinearLayout>(R.id.timestampButton).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.timestampButton).alpha = 0.5f
    }

    override fun onResume() {
        super.onResume()
        if (isResumed) {
            viewModel.loadSitesList()
            viewModel.configureUIForSitesListFragment()

            // Checked again on every resume, so a profile added elsewhere turns the sign button
            // back on when the user returns. Without profiles, the configure dialog is offered
            // only while PrefUtils.getShouldConfigure() is true.
            if (PrefUtils.loadProfiles().isEmpty()) {
                disableSignButton()

                if (PrefUtils.getShouldConfigure())
                    viewModel.showConfigureProfileDialog()
            } else {
                enableSignButton()
            }

            // The timestamp button has three states. It is hidden when timestamping is unsupported
            // or not set to appear on the home screen. It is shown but disabled when the
            // repository holds zero providers, and it is enabled otherwise.
            if (ConfigurationManager.isTimestampSupported(activity) && ConfigurationManager.isTimestampButtonVisibleInHome(activity)) {
                if (timestampProviderRepository.count() == 0) {
                    // disable timestamp button
                    disableTimestampButton()
                } else {
                    // enable timestamp button
                    enableTimestampButton()
                }
            } else {
                // hide timestamp button
                requireView().findViewById<LinearLayout>(R.id.timestampButton).visibility = View.GONE
            }
        }
    }

    override fun onItemClick(site: Bookmark, itemView: View) {
        val url = site.url
        // Opening a bookmark only passes its url to the view model, which handles the move to the
        // browser fragment.
        viewModel.goToBrowserFragment(url)
    }

    override fun onDeleteClick(site: Bookmark, itemView: View) {
        // Deleting only asks the view model to show a confirmation alert. The bookmark is not
        // removed here.
        viewModel.showAlertRemoveBookmark(site)
    }

    /**
     * The resultCode parameter is passed as the request code, and onActivityResult uses it to pick
     * the branch. Free space must be strictly greater than MINIMUM_FREE_SPACE, so an equal value
     * counts as low.
     */
    private fun openFileBrowser(resultCode: Int) {
        val intent = Intent()
        val usableSpace: Long = FileUtils.getAvailableFreeSpace()

        if (usableSpace > Constants.MINIMUM_FREE_SPACE) {
            if (Utils.isMediaProviderSupported(requireActivity())) {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
            } else {
                intent.action = Intent.ACTION_GET_CONTENT
            }
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, resultCode)
        } else {
            viewModel.showMessage(getString(R.string.low_free_space), false)
        }
    }

    /**
     * The options appear in the order camera, gallery, browse. The listener matches on the string
     * resource id, not the position, so reordering the list does not change which action runs.
     */
    private fun chooseFileForTimestamping() {
        val menuOptions = ArrayList<Int>()
        menuOptions.add(R.string.take_picture_from_camera)
        menuOptions.add(R.string.pick_picture_from_gallery)

        menuOptions.add(R.string.browse)

        val menuOptionsArray = menuOptions.toIntArray()
        // The host activity must be a TaskActivity, because the cast throws otherwise.
        val taskActivity = activity as TaskActivity
        val title = getString(R.string.select_the_file)
        val onOptionClickedListener: MenuOptionsAdapter.OnOptionClickedListener = MenuOptionsAdapter.OnOptionClickedListener { _, stringRes ->
            when (stringRes) {
                R.string.take_picture_from_camera -> {
                    requestCameraPhoto(REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA)
                }
                R.string.pick_picture_from_gallery -> {
                    openPhotoGallery()
                }
                R.string.browse -> {
                    openFileBrowser(REQUEST_CODE_TIMESTAMP)
                }
            }
            // Runs after every option, including an id that none of the branches match.
            actionMenu.dismiss()
        }
        actionMenu = taskActivity.showModalDialog(title, menuOptionsArray, null, onOptionClickedListener)
        actionMenu.show()
    }

    /**
     * Without camera permission it only requests it. The permission result goes to the activity,
     * not this fragment, and the capture is not started here. If no app can handle the capture
     * intent, nothing happens.
     */
    private fun requestCameraPhoto(resultCode: Int) {
        if (checkCameraPermissions()) {
            val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            val resolveActivity = activity?.packageManager?.let { pictureIntent.resolveActivity(it) }
            if (resolveActivity != null) {
                // Create the File where the photo should go
                val photoFile = FileUtils.createTempImageFile(requireContext())
                // The authority must match a FileProvider declared in the app manifest, or
                // getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(requireContext(),
                        "com.belvovio.uanataca.fileprovider", photoFile)

                // Saved before launching, because the camera writes the full image to EXTRA_OUTPUT
                // and the result handler finds that file by this path.
                currentPhotoPathFromExternalSource = photoFile.absolutePath

                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(pictureIntent, resultCode)
            }
        } else {
            requestCameraPermissions()
        }
    }

    private fun checkCameraPermissions(): Boolean {
        val cameraPermission = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
        return cameraPermission == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermissions() {
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
    }

    private fun openPhotoGallery() {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pickPhoto, REQUEST_CODE_PICK_PHOTO_FROM_GALLERY)
    }

    /**
     * The three document branches query the content resolver for the chosen Uri and read the
     * mime_type column of its first row. A null cursor or an empty result starts nothing. Each
     * cursor is closed after its first row is read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            OPEN_DOCUMENT_FOR_SIGN -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data!!.data
                    val cursor: Cursor? = uri?.let { activity?.contentResolver?.query(it, null, null, null, null) }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val intent = Intent(activity, SignActivity::class.java)
                            intent.putExtra("mime_type", cursor.getString(cursor.getColumnIndex("mime_type")))
                            intent.putExtra(Intent.EXTRA_STREAM, data.data)
                            // Only the sign flow passes backtohome.
                            intent.putExtra("backtohome", true)
                            startActivity(intent)
                        }
                        cursor.close()
                    }
                }
            }
            OPEN_DOCUMENT_FOR_VERIFY -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data!!.data
                    val cursor: Cursor? = uri?.let { activity?.contentResolver?.query(it, null, null, null, null) }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val intent = Intent(activity, VerifyActivity::class.java)
                            intent.putExtra("mime_type", cursor.getString(cursor.getColumnIndex("mime_type")))
                            intent.putExtra(Intent.EXTRA_STREAM, data.data)
                            // Only the verify launch is wrapped. A failure to start VerifyActivity
                            // is logged instead of being thrown.
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                Logger.error("ERRORE", e.message!!)
                            }
                        }
                        cursor.close()
                    }
                }
            }
            REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA -> {
                if (resultCode == Activity.RESULT_OK && currentPhotoPathFromExternalSource != null) {
                    val intent = Intent(activity, TimestampTypeSelectionActivity::class.java)
                    // The camera file is on local storage, so its MIME type comes from FileUtils
                    // using the path. The Uri passed on is a file Uri built from that path, not
                    // the FileProvider Uri given to the camera.
                    intent.putExtra("mime_type", FileUtils.getMimeType(currentPhotoPathFromExternalSource!!))
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(currentPhotoPathFromExternalSource!!)))
                    startActivity(intent)
                }
            }
            REQUEST_CODE_PICK_PHOTO_FROM_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedImage = data!!.data
                    if (selectedImage != null) {
                        val intent = Intent(activity, TimestampTypeSelectionActivity::class.java)
                        // The MIME type comes from the content resolver, as the gallery Uri
                        // path has no extension.
                        intent.putExtra("mime_type", activity?.contentResolver?.getType(selectedImage))
                        intent.putExtra(Intent.EXTRA_STREAM, selectedImage)
                        startActivity(intent)
                    }
                }

            }
            // Follows the same steps as the sign branch but starts TimestampTypeSelectionActivity
            // without the backtohome extra.
            REQUEST_CODE_TIMESTAMP -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data!!.data
                    val cursor: Cursor? = uri?.let { activity?.contentResolver?.query(it, null, null, null, null) }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val intent = Intent(activity, TimestampTypeSelectionActivity::class.java)
                            intent.putExtra("mime_type", cursor.getString(cursor.getColumnIndex("mime_type")))
                            intent.putExtra(Intent.EXTRA_STREAM, data.data)
                            startActivity(intent)
                        }
                        cursor.close()
                    }
                }
            }
        }
    }

    /**
     * Each request code must be distinct so that onActivityResult selects a single branch.
     * REQUEST_CODE_CAMERA_PERMISSION goes to the activity's permission callback and never reaches
     * onActivityResult.
     */
    companion object {
        private const val OPEN_DOCUMENT_FOR_SIGN = 2
        private const val OPEN_DOCUMENT_FOR_VERIFY = 3
        private const val REQUEST_CODE_TAKE_PHOTO_FROM_CAMERA = 2003
        private const val REQUEST_CODE_CAMERA_PERMISSION = 50881
        private const val REQUEST_CODE_PICK_PHOTO_FROM_GALLERY = 2005
        private const val REQUEST_CODE_TIMESTAMP = 2010
    }
}
