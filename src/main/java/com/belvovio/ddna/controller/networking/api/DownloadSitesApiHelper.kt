/*
 * Forwards each call unchanged to the injected service, so callers get the raw Retrofit response.
 */
package com.belvovio.ddna.controller.networking.api

class DownloadSitesApiHelper(private val downloadSitesApiService: DownloadSitesApiService) {

    suspend fun getLastModified(url: String) = downloadSitesApiService.getLastModified(url)

    suspend fun getRemoteSitesList(url: String) =
        downloadSitesApiService.getRemoteSitesList(url)
}
