/*
 * Each repository method forwards its call unchanged to the injected SitesDataSource and returns
 * that result. Site list downloads, country and bookmark lists, and favourites therefore behave
 * exactly as that data source does.
 */
package com.belvovio.ddna.repository

import com.belvovio.ddna.data.interfaces.SitesDataSource
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.model.DownloadSitesResult
import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

class SitesRepositoryImpl @Inject constructor(private val dataSource: SitesDataSource) :
    SitesRepository {
    override suspend fun getLastModified(url: String): String? {
        return dataSource.getLastModified(url)
    }

    override suspend fun downloadSitesList(url: String): DownloadSitesResult {
        return dataSource.downloadSitesList(url)
    }

    override suspend fun getCountryList(): List<BookmarkCountry> {
        return dataSource.getCountryList()
    }

    override suspend fun getList(): List<Bookmark> {
        return dataSource.getList()
    }

    override suspend fun addFav(label: String, url: String, icon: String): Boolean {
        return dataSource.addFav(label, url, icon)
    }

    override suspend fun deleteFav(url: String): Boolean {
        return dataSource.deleteFav(url)
    }

}
