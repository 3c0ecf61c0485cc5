package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.models.HomeActivityActions

internal class RemoveBookmarkAlertAction(private val model: HomeViewModel, private val bookmark: Bookmark) {

    fun run() {
        // Only the bookmark's url reaches the alert, not the Bookmark itself.
        model.getHomeActions.value = HomeActivityActions.ShowAlertRemoveBookmark(bookmark.url)
    }
}
