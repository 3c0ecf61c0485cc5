/*
 * Closed set of commands a browser screen can receive; only GoToUrl and
 * SetModifyHeaderVisibilityTime carry data, so exhaustive when-expressions need no else branch.
 */
package com.belvovio.ddna.models

sealed class BrowserFragmentActions {
    data class GoToUrl(val url: String) : BrowserFragmentActions()
    object GoBack : BrowserFragmentActions()
    object GoForward : BrowserFragmentActions()
    object RefreshPage : BrowserFragmentActions()
    data class SetModifyHeaderVisibilityTime(val time: Long) : BrowserFragmentActions()
}
