/*
 * Turns calls from the home activity, the sites list fragment and the browser fragment into action
 * objects posted on three LiveData streams, one per screen. Most methods wrap their arguments in
 * an action and write it from uiContext inside viewModelScope. Bookmark changes go through the add
 * and delete use cases on the computation context and, when they report success, call
 * loadSitesList, which posts the refreshed list to the sites list stream. Each stream keeps only
 * its latest action, so an observer that attaches late or re-attaches receives only the last
 * action posted, not the full sequence.
 */
package com.belvovio.ddna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvovio.ddna.core.CoroutinesDispatcherProvider
import com.belvovio.ddna.data.interfaces.SitesDataSource
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.models.BrowserFragmentActions
import com.belvovio.ddna.models.HomeActivityActions
import com.belvovio.ddna.models.SitesListFragmentActions
import com.belvovio.ddna.usecases.AddFavUseCase
import com.belvovio.ddna.usecases.DeleteFavUseCase
import com.belvovio.ddna.usecases.GetSitesListUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt builds this with its five dependencies; the screens that share an instance observe the same
 * streams.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
    private val sitesDataSource: SitesDataSource,
    private val getSitesListUseCase: GetSitesListUseCase,
    private val addFavUseCase: AddFavUseCase,
    private val deleteFavUseCase: DeleteFavUseCase
): ViewModel() {

    /**
     * LiveData.value may only be set on the main thread, and every write below happens inside
     * withContext(uiContext).
     */
    private val uiContext: CoroutineDispatcher = coroutinesDispatcherProvider.ui
    /**
     * Keeps viewModelScope's Job, so work launched with it is still cancelled when the ViewModel
     * is cleared, but runs on the computation dispatcher instead of the scope's default.
     */
    private val coroutineContext = viewModelScope.coroutineContext + coroutinesDispatcherProvider.computation

    /**
     * Each stream replaces its previous value on every write: an observer that is inactive when
     * several actions arrive gets only the newest one once it becomes active.
     */
    private val homeActionsData = MutableLiveData<HomeActivityActions>()
    private val sitesListActionsData = MutableLiveData<SitesListFragmentActions<List<Bookmark>?>>()
    private val browserActionsData = MutableLiveData<BrowserFragmentActions>()

    /**
     * Exposed as read-only LiveData so only this class can post actions.
     */
    val homeActions : LiveData<HomeActivityActions> get() = homeActionsData
    val sitesListActions : LiveData<SitesListFragmentActions<List<Bookmark>?>> get() = sitesListActionsData
    val browserActions : LiveData<BrowserFragmentActions> get() = browserActionsData

    /**
     * Not cached: every read calls the data source again.
     */
    val sitesListSize get() = sitesDataSource.getListSize()

    // HomeActivity

    fun updateProgress(progress: Int) {
        // Callers on any thread may use these setters; the value may be set only after the call
        // returns, because it is written from a launched coroutine.
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.UpdateProgress(progress) }
        }
    }

    fun changeIconFavButton(isFav: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.ChangeIconFavButton(isFav) }
        }
    }

    fun setVisibilityCancelAddress(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilityCancelAddress(visible) }
        }
    }

    fun setVisibilitySSLIcon(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilitySSLIcon(visible) }
        }
    }

    fun setVisibilityForwardButton(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilityForwardButton(visible) }
        }
    }

    fun setVisibilityRefreshButton(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilityRefreshButton(visible) }
        }
    }

    fun setVisibilityFavButton(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilityFavButton(visible) }
        }
    }

    fun setVisibilityWebIcon(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetVisibilityWebIcon(visible) }
        }
    }

    fun configureUIForSitesListFragment() {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.ConfigureUIForSitesListFragment }
        }
    }

    fun configureUIForBrowserFragment(url: String) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.ConfigureUIForBrowserFragment(url) }
        }
    }

    fun setTextAddressEditText(url: String) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetTextAddressEditText(url) }
        }
    }

    fun goToBrowserFragment(url: String) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.GoToBrowserFragment(url) }
        }
    }

    /**
     * The use case runs on the computation context; a false result posts nothing, so the list
     * stays as it was and the caller gets no feedback.
     */
    fun performAddFav(label: String, url: String, icon: String?) {
        viewModelScope.launch(coroutineContext) {
            // Reloading only after success avoids a needless list refresh when nothing was added.
            if (addFavUseCase(label, url, icon))
                loadSitesList()
        }
    }

    /**
     * Only the bookmark's url goes into the action, since the removal alert and the later delete
     * work by url.
     */
    fun showAlertRemoveBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.ShowAlertRemoveBookmark(bookmark.url) }
        }
    }

    /**
     * Same flow as performAddFav: delete on computation, and reload the list only when the use
     * case returns true.
     */
    fun performDeleteFav(url: String) {
        viewModelScope.launch(coroutineContext) {
            if (deleteFavUseCase(url))
                loadSitesList()
        }
    }

    fun showConfigureProfileDialog() {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.ShowConfigureProfileDialog }
        }
    }

    fun setHeaderVisibility(visible: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.SetHeaderVisibility(visible) }
        }
    }

    fun enableActivity(setEnabled: Boolean) {
        viewModelScope.launch {
            withContext(uiContext) { homeActionsData.value = HomeActivityActions.EnableActivity(setEnabled) }
        }
    }

    /**
     * The two branches differ only in whether backToHome is passed; with null, ShowMessage is
     * built without it, so the action's own default for that parameter applies.
     */
    fun showMessage(msg: String, error: Boolean, backToHome: Boolean? = null) {
        if (backToHome != null) {
            viewModelScope.launch {
                withContext(uiContext) {
                    homeActionsData.value = HomeActivityActions.ShowMessage(msg, error, backToHome)
                }
            }
        } else {
            viewModelScope.launch {
                withContext(uiContext) {
                    homeActionsData.value = HomeActivityActions.ShowMessage(msg, error)
                }
            }
        }
    }

    // SitesListFragment

    fun loadSitesList() {
        // The use case's result is wrapped on uiContext and becomes the next SitesListFragment action.
        viewModelScope.launch(coroutineContext) {
            withContext(uiContext) { sitesListActionsData.value = SitesListFragmentActions.LoadSitesList(getSitesListUseCase()) }
        }
    }

    // BrowserFragment

    fun onBackBrowser() {
        // Browser navigation is sent as an action for the browser fragment to perform.
        viewModelScope.launch {
            withContext(uiContext) { browserActionsData.value = BrowserFragmentActions.GoBack }
        }
    }

    fun onForwardBrowser() {
        viewModelScope.launch {
            withContext(uiContext) { browserActionsData.value = BrowserFragmentActions.GoForward }
        }
    }

    /**
     * The url is passed through unchanged.
     */
    fun performLoadUrl(url: String) {
        viewModelScope.launch {
            withContext(uiContext) { browserActionsData.value = BrowserFragmentActions.GoToUrl(url) }
        }
    }

    fun refreshPage() {
        viewModelScope.launch {
            withContext(uiContext) { browserActionsData.value = BrowserFragmentActions.RefreshPage }
        }
    }

    /**
     * The value is passed through as given; this class applies no unit or range check to it.
     */
    fun setModifyHeaderVisibilityTime(time: Long) {
        viewModelScope.launch {
            withContext(uiContext) { browserActionsData.value = BrowserFragmentActions.SetModifyHeaderVisibilityTime(time) }
        }
    }
}
