package com.belvovio.ddna.view.homegiuffre.repositories

import com.belvovio.ddna.model.Bookmark

/**
 * The bookmarks of the home variant: the built-in links followed by the saved ones.
 */
interface BookmarkRepository {
    fun loadBookmarks(language: String): MutableList<Bookmark>
    fun deleteBookmark(url: String): Boolean
}
