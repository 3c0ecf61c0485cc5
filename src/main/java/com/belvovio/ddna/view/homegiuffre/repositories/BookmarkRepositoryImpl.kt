/*
 * Builds the bookmark list from a JSON string resource followed by the bookmarks stored in
 * preferences. Deletion touches only the stored ones, so built-in entries always reappear.
 */
package com.belvovio.ddna.view.homegiuffre.repositories

import android.content.Context

import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarksListModel
import com.google.gson.GsonBuilder

class BookmarkRepositoryImpl(private val context: Context) : BookmarkRepository {

    override fun loadBookmarks(language: String): MutableList<Bookmark> {
        // load built-in links from the string resource
        val id = context.resources.getIdentifier(
            "links_it",
            "string",
            context.packageName
        )
        val jsonString = context.getString(id)

        val builder = GsonBuilder()
        val gson = builder.create()
        val sites = gson.fromJson(jsonString, BookmarksListModel::class.java)

        val result = mutableListOf<Bookmark>()

        // Gson returns null for empty JSON, which falls back to no built-in sites.
        result.addAll(sites?.sites ?: emptyList())

        //load from prefs
        val savedBookmarks = PrefUtils.loadBookmarks()
        result.addAll(savedBookmarks)

        return result
    }

    override fun deleteBookmark(url: String): Boolean {
        val prefList = PrefUtils.loadBookmarks()
        // Only the first stored bookmark with this url is removed. The result is true even when
        // nothing matched.
        val obj = prefList.find { it.url == url }
        if (obj != null) {
            prefList.remove(obj)
            PrefUtils.saveBookmarks(prefList)
        }
        return true
    }

}
