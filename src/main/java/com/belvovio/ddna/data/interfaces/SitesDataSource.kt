/*
 * Contract for the site data layer: it downloads the remote list and its Last-Modified header,
 * exposes the cached countries and the merged bookmark list, and adds or deletes favourites.
 */
package com.belvovio.ddna.data.interfaces

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.model.DownloadSitesResult

interface SitesDataSource {
    /**
     * Size of the list built by the most recent getList call.
     */
    fun getListSize(): Int
    suspend fun getLastModified(url: String): String?
    suspend fun downloadSitesList(url: String): DownloadSitesResult
    fun getCountryList(): List<BookmarkCountry>
    fun getList(): List<Bookmark>
    suspend fun addFav(label: String, url: String, icon: String): Boolean
    suspend fun deleteFav(url: String): Boolean
}
