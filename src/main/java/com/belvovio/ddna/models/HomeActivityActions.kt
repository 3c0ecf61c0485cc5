/*
 * Defines a closed set of commands for the home screen. The singleton objects carry no data, while
 * the data classes carry a URL, a progress value or a boolean flag. Because the class is sealed, a
 * consumer can match every case exhaustively with when.
 */
package com.belvovio.ddna.models

sealed class HomeActivityActions {
    object ShowConfigureProfileDialog : HomeActivityActions()
    object ConfigureUIForSitesListFragment : HomeActivityActions()
    data class ConfigureUIForBrowserFragment(val url: String) : HomeActivityActions()
    data class SetTextAddressEditText(val url: String) : HomeActivityActions()
    /**
     * progress is a plain Int, and no range is enforced here.
     */
    data class UpdateProgress(val progress: Int) : HomeActivityActions()
    data class ChangeIconFavButton(val isFav: Boolean) : HomeActivityActions()
    data class SetVisibilityCancelAddress(val visible: Boolean) : HomeActivityActions()
    data class SetVisibilitySSLIcon(val visible: Boolean) : HomeActivityActions()
    data class SetVisibilityForwardButton(val visible: Boolean) : HomeActivityActions()
    data class SetVisibilityRefreshButton(val visible: Boolean) : HomeActivityActions()
    data class SetVisibilityFavButton(val visible: Boolean) : HomeActivityActions()
    data class SetVisibilityWebIcon(val visible: Boolean) : HomeActivityActions()
    data class SetHeaderVisibility(val visible: Boolean) : HomeActivityActions()
    data class GoToBrowserFragment(val url: String) : HomeActivityActions()
    data class ShowAlertRemoveBookmark(val url: String) : HomeActivityActions()
    data class EnableActivity(val enable: Boolean) : HomeActivityActions()
    /**
     * backToHome defaults to null, so callers may omit it, and null stays distinct from false.
     */
    data class ShowMessage(val msg: String, val error: Boolean, val backToHome: Boolean? = null) : HomeActivityActions()
}
