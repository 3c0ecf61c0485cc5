/*
 * Serves the site and bookmark lists: remote downloads and the Last-Modified check go through
 * DownloadSitesApiHelper, while the local list and favourites are read from and written to
 * PrefUtils. getList rebuilds allSitesList from the cached country links that match the device's
 * bookmark country, then appends the user's saved bookmarks. getListSize only reports the size of
 * whatever the last getList call stored, so it must follow getList. addFav and deleteFav change
 * only the saved bookmarks, so a later getList is needed to see the change.
 */
package com.belvovio.ddna.data

import android.content.Context

import com.belvovio.ddna.controller.networking.api.DownloadSitesApiHelper
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.Utils
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.data.interfaces.SitesDataSource
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.model.DownloadSitesResult

import java.util.Locale

import javax.inject.Inject

class SitesDataSourceImpl @Inject constructor(
    private val context: Context,
    private val downloadSitesApiHelper: DownloadSitesApiHelper
): SitesDataSource {

    /**
     * Filled only by getList; until that runs, getListSize returns 0.
     */
    private var allSitesList = mutableListOf<Bookmark>()

    override suspend fun getLastModified(url: String): String? {
        return try {
            val response = downloadSitesApiHelper.getLastModified(url)
            response.headers()["Last-Modified"]
        } catch (ex: Exception) {
            // On any failure the exception message is returned in place of the header value.
            ex.message
        }
    }

    override suspend fun downloadSitesList(url: String): DownloadSitesResult {
        val siteList = mutableListOf<BookmarkCountry>()
        var privacyUrl: String? = null
        return try {
            val response = downloadSitesApiHelper.getRemoteSitesList(url)
            response.body()?.let {
                it.countries.forEach { bookmark ->
                    if (bookmark.name?.isNotBlank() == true) {
                        siteList.add(bookmark)
                    }
                }
                privacyUrl = it.privacyUrl
            }
            // A null body still counts as success, giving an empty list, a null privacy URL and no
            // error.
            DownloadSitesResult(siteList, privacyUrl, null)
        } catch (ex: Exception) {
            // Any failure yields a null list and URL and carries the exception, so callers check
            // the third field.
            DownloadSitesResult(null, null, ex)
        }
    }

    override fun getList(): List<Bookmark> {
        val defaultList = mutableListOf<Bookmark>()
        PrefUtils.getCachedDynamicLinks().forEach { bookmarkCountry ->
            try {
                // valueOf throws IllegalArgumentException for a name that is not in COUNTRY; the
                // catch below logs it and skips that country.
                val localCountry = bookmarkCountry.name.uppercase(Locale.getDefault()).let {
                    ConfigurationManager.COUNTRY.valueOf(it)
                }
                val currentCountry = Utils.getCountryForBookmarks(context).toString().lowercase(Locale.getDefault())
                // This is a substring test on the lowercased enum name, not an equality test, so
                // one country value can match several enum names.
                if (localCountry.name.lowercase(Locale.getDefault()).contains(currentCountry)) {
                    bookmarkCountry.links?.forEach { bookmark ->
                        defaultList.add(
                            Bookmark(
                                bookmark.linkText,
                                bookmark.linkURL,
                                bookmark.linkLogo,
                                false
                            )
                        )
                    }
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Logger.error("Paese ${bookmarkCountry.name} non supportato")
            }
        }
        // Rebuilt from scratch on each call, with the default links first and the saved bookmarks
        // after them; the same mutable instance is returned each time.
        allSitesList.clear()
        allSitesList.addAll(defaultList)
        allSitesList.addAll(PrefUtils.loadBookmarks())
        return allSitesList
    }

    override fun getListSize(): Int = allSitesList.size

    override suspend fun addFav(label: String, url: String, icon: String): Boolean {
        PrefUtils.saveBookmark(label, url, icon)
        // Returns true whatever the save did.
        return true
    }

    override suspend fun deleteFav(url: String): Boolean {
        PrefUtils.loadBookmarks().let { list ->
            list.find { it.url == url }?.let {
                // Only the first bookmark with this URL is removed, and preferences are rewritten
                // only when a match exists; the method returns true either way.
                list.remove(it)
                PrefUtils.saveBookmarks(list)
            }
        }
        return true
    }

    override fun getCountryList(): List<BookmarkCountry> = PrefUtils.getCachedDynamicLinks()
}
