/*
 * Wraps the list of bookmarks in the single field sites.
 */
package com.belvovio.ddna.model

data class BookmarksListModel(
    val sites : List<Bookmark>
)
