/*
 * Hosts the home screen's WebView and links it both ways to the activity-shared HomeViewModel.
 * Browser actions from the view model drive navigation, while page-load callbacks, progress and
 * scrolling push the address, SSL icon, bookmark star and header state back. Custom-scheme links
 * are caught in handleRequest and become sign or verify requests. Signing first opens AuthActivity
 * for the PIN and keeps the request in pendingSign until onActivityResult carries it on. Downloads
 * go to the system DownloadManager, and request outcomes are reported through requestListener.
 */
package com.belvovio.ddna.ui.fragment

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.belvovio.ddna.Constants
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.JavascriptMethodImpl
import com.belvovio.ddna.controller.JavascriptMethodInterface
import com.belvovio.ddna.controller.JavascriptMethodListener
import com.belvovio.ddna.controller.intent.AFirmaSignIntent
import com.belvovio.ddna.controller.intent.DDNASignIntent
import com.belvovio.ddna.controller.intent.DDNAVerifyIntent
import com.belvovio.ddna.controller.intent.OnIntentCompleteListener
import com.belvovio.ddna.controller.intent.SignIntent
import com.belvovio.ddna.controller.security.Bit4idWebClient
import com.belvovio.ddna.controller.task.AsyncTaskResult
import com.belvovio.ddna.controller.task.CryptokiAsyncTask
import com.belvovio.ddna.controller.task.HttpDownloadTask
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.createDownloadManagerRequest
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.models.BrowserFragmentActions
import com.belvovio.ddna.view.TaskActivity
import com.belvovio.ddna.view.auth.AuthActivity
import com.belvovio.ddna.viewmodel.HomeViewModel
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONObject
import java.io.File

/**
 * The built-in browser of the home screen: a WebView whose client authenticates with the card's
 * certificate. It runs the browser actions of HomeViewModel and reports progress, address and
 * page state back through the view model's setters.
 */
@AndroidEntryPoint(Fragment::class)
class BrowserFragment : Hilt_BrowserFragment() {

    /**
     * Scoped to the host activity, so the header and address bar outside this fragment read the
     * same state.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated. The public helpers at the end check isInitialized because the
     * activity may call them before the view exists.
     */
    private lateinit var webView: WebView

    /**
     * Time of the last header show/hide; scrolling toggles the header again only after a pause,
     * so the header does not flicker while the page moves.
     */
    private var modifyHeaderVisibilityTime = 0L

    /** The sign request that waits for the PIN (AuthActivity), with its JSON. */
    private var pendingSign: Pair<SignIntent, String>? = null

    /** The outcome of a request or of the script bridge: null is success with nothing to say. */
    private val requestListener = object : OnIntentCompleteListener, JavascriptMethodListener {
        // The error flag comes from comparing with the upload-succeeded text. onSuccess passes
        // that very text and so shows a non-error message, while every other string shows as an
        // error.
        override fun onComplete(error: String?) {
            if (error != null) (requireActivity() as TaskActivity).showMessage(error, error != getString(R.string.report_upload_succeeded))
        }

        // The extra value is ignored; only the message matters here.
        override fun onComplete(error: String?, extra: Any?) = onComplete(error)

        override fun onSuccess() = onComplete(getString(R.string.report_upload_succeeded))

        override fun onError(error: String) = onComplete(error)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.browserWebView)
        // JavaScript and DOM storage are needed both by the pages and by the script bridge added
        // below.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        // The default agent string is kept and the app's suffix is appended to it.
        webView.settings.userAgentString = webView.settings.userAgentString + Constants.POSTFIX_USER_AGENT

        // Each link first goes through handleRequest. Only when that returns false does the base
        // client decide how to load it.
        val webClient = object : Bit4idWebClient(requireActivity() as TaskActivity) {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleRequest(url) || super.shouldOverrideUrlLoading(view, url)
        }
        webClient.setPageLoadListener(object : Bit4idWebClient.OnPageLoadListener {
            // The activity's controls are disabled while loading, and the star is reset until
            // onPageLoadEnd checks the bookmarks.
            override fun onPageLoadStart(url: String) {
                viewModel.enableActivity(false)
                viewModel.setTextAddressEditText(url)
                viewModel.setVisibilitySSLIcon(url.startsWith("https://"))
                viewModel.changeIconFavButton(false)
            }

            override fun onPageLoadEnd(url: String) {
                // Set to 100 here so the bar ends complete whatever the last onProgressChanged
                // reported.
                viewModel.updateProgress(100)
                viewModel.enableActivity(true)
                viewModel.configureUIForBrowserFragment(url)
                viewModel.setVisibilitySSLIcon(url.startsWith("https://"))
                // The star lights when any saved bookmark matches the loaded address under
                // sameSite.
                viewModel.changeIconFavButton(PrefUtils.loadBookmarks().any { sameSite(it.url, url) })
            }

            // On failure only the progress and controls are restored; the address and star keep
            // what onPageLoadStart set.
            override fun onPageLoadError(url: String?, errorCode: Int, needsAuthFix: Boolean) {
                Logger.error(TAG, "page load error $errorCode on $url")
                viewModel.updateProgress(100)
                viewModel.enableActivity(true)
            }
        })
        webView.webViewClient = webClient
        // Pages reach the bridge under JavascriptMethodInterface.NAME, and its outcomes go to the
        // same requestListener as sign requests.
        webView.addJavascriptInterface(JavascriptMethodImpl(requireActivity()).apply { setListener(requestListener) },
            JavascriptMethodInterface.NAME)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                viewModel.updateProgress(newProgress)
            }
        }

        // Any exception while building or queueing the download is shown as an error with its
        // message, or with the generic text when it has none.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val request = createDownloadManagerRequest(url, userAgent, contentDisposition, mimetype)
                val downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                // The toast names the last path segment: an address ending in /files/report.pdf
                // shows report.pdf.
                viewModel.showMessage(getString(R.string.file_download_started, url.substringAfterLast('/')), false)
            } catch (e: Exception) {
                Logger.error(e)
                viewModel.showMessage(e.message ?: getString(R.string.file_download_failed), true)
            }
        }

        // Scroll events within HEADER_TOGGLE_PAUSE_MS of the time set by
        // SetModifyHeaderVisibilityTime are ignored. For example, with a time of 1000, a scroll at
        // 1400 does nothing and one at 1600 acts. Scrolling down hides the header, reaching the
        // top shows it, and scrolling up elsewhere leaves it as is.
        webView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (System.currentTimeMillis() - modifyHeaderVisibilityTime > HEADER_TOGGLE_PAUSE_MS) {
                if (scrollY > oldScrollY && scrollY > 0) viewModel.setHeaderVisibility(false)
                else if (scrollY == 0) viewModel.setHeaderVisibility(true)
            }
        }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so actions
        // never reach a stale webView.
        viewModel.browserActions.observe(viewLifecycleOwner, { action -> doBrowserAction(action) })
    }

    private fun doBrowserAction(action: BrowserFragmentActions) {
        when (action) {
            is BrowserFragmentActions.GoToUrl -> {
                // A GoToUrl for the page already shown does not reload it.
                if (action.url != webView.url) webView.loadUrl(action.url)
            }
            is BrowserFragmentActions.GoBack -> {
                // This is a no-op when there is no history; GoForward at 240 behaves the same.
                if (webView.canGoBack()) webView.goBack()
            }
            is BrowserFragmentActions.GoForward -> {
                if (webView.canGoForward()) webView.goForward()
            }
            is BrowserFragmentActions.RefreshPage -> webView.reload()
            is BrowserFragmentActions.SetModifyHeaderVisibilityTime -> modifyHeaderVisibilityTime = action.time
        }
    }

    /**
     * Sign and verify requests from pages: @firma links (afirma://sign?, intent://sign?) carry their
     * JSON; a ddnang+http(s) link names the JSON to download, signed unless its "op" is "verify".
     */
    private fun handleRequest(url: String): Boolean {
        // Captured once and reused inside the download callback below.
        val activity = requireActivity()
        if (url.startsWith(Constants.AFIRMA_SIGN_SCHEME) || url.startsWith(Constants.AFIRMA_INTENT_SCHEME)) {
            // The text between the first '?' and "#Intent" is passed on, so "…sign?abc#Intent;end"
            // gives "abc". Without a '?' the whole url is kept.
            askPin(AFirmaSignIntent(), url.substringAfter('?').substringBefore("#Intent"))
        } else if (url.startsWith(Constants.DDNA_HTTP_SCHEME) || url.startsWith(Constants.DDNA_HTTPS_SCHEME)) {
            // The downloaded JSON lands in this cache file, which the callback deletes after
            // reading.
            val request = File.createTempFile("request-", ".json", activity.cacheDir)
            val task = HttpDownloadTask(activity, getString(R.string.download_file))
            task.setTaskCompletedListener(CryptokiAsyncTask.OnTaskCompletedListener<Long> { result: AsyncTaskResult<Long> ->
                val info = request.readText()
                request.delete()
                // A non-zero task value counts as a failed download. Unparsable JSON or a missing
                // "op" yields something other than "verify", so the request is treated as a sign.
                if (result.value != 0L) requestListener.onComplete(getString(R.string.file_download_failed))
                else if (runCatching { JSONObject(info).optString("op") }.getOrNull() == "verify")
                    DDNAVerifyIntent().verifyDocument(activity, info, requestListener)
                else askPin(DDNASignIntent(), info)
            })
            // Dropping the prefix turns "ddnang+https…" into a plain https fetch written to the
            // temp file's path.
            task.execute(url.removePrefix("ddnang+"), request.path)
        } else return false
        // Returning true stops the WebView from trying to load the custom link itself.
        return true
    }

    private fun askPin(request: SignIntent, info: String) {
        // Only one request can wait at a time; a new one replaces any earlier one still waiting
        // for its PIN.
        pendingSign = request to info
        startActivityForResult(Intent(requireContext(), AuthActivity::class.java), AUTH_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val request = pendingSign
        // The profile from AuthActivity carries the PIN used for signing.
        val profile = data?.extras?.get("profile") as? Profile
        // Signing needs result code 666 as well as a profile. Any other outcome, such as going
        // back, drops the request without a message.
        if (requestCode == AUTH_REQUEST && resultCode == AUTH_REQUEST && request != null && profile != null)
            request.first.signDocument(requireActivity(), request.second, profile.pin, requestListener)
        // Cleared after every auth result, so a later result cannot replay an old request.
        if (requestCode == AUTH_REQUEST) pendingSign = null
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // A WebView with nothing loaded yet has a null url and skips the UI refresh.
        webView.url?.let { viewModel.configureUIForBrowserFragment(it) }
    }

    override fun onPause() {
        // The WebView is paused before the fragment's own pause handling.
        webView.onPause()
        super.onPause()
    }

    /**
     * Two addresses of the same page: scheme, "www." and slashes aside, case ignored.
     */
    private fun sameSite(first: String, second: String): Boolean {
        fun clean(url: String) = url.replace("http://", "").replace("https://", "").replace("www.", "").replace("/", "").lowercase()
        return clean(first) == clean(second)
    }

    /**
     * Before onViewCreated these helpers return false or an empty string instead of touching
     * webView.
     */
    fun canWebViewGoBack(): Boolean = this::webView.isInitialized && webView.canGoBack()

    fun canWebViewGoForward(): Boolean = this::webView.isInitialized && webView.canGoForward()

    fun getActualUrl(): String = if (this::webView.isInitialized) webView.url ?: "" else ""

    companion object {
        private const val TAG = "BrowserFragment"
        /**
         * This is the pause used by the scroll listener in onViewCreated.
         */
        private const val HEADER_TOGGLE_PAUSE_MS = 500L
        /** AuthActivity's request and result code for a PIN given (as FileSignerActivity uses it). */
        private const val AUTH_REQUEST = 666
    }
}
