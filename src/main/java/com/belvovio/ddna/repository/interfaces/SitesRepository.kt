/*
 * Suspend contract for site data: checking a URL's last-modified value, downloading a sites list,
 * reading country and bookmark lists, and adding or deleting favourites.
 */
package com.belvovio.ddna.repository.interfaces

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.model.DownloadSitesResult

interface SitesRepository {
    suspend fun getLastModified(url: String): String?
    suspend fun downloadSitesList(url: String): DownloadSitesResult
    suspend fun getCountryList(): List<BookmarkCountry>
    suspend fun getList():List<Bookmark>
    suspend fun addFav(label: String, url: String, icon: String):Boolean
    suspend fun deleteFav(url: String):Boolean
}
