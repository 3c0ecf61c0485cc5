/*
 * Fetches the sites list at url through SitesRepository and returns the repository's
 * DownloadSitesResult unchanged.
 */
package com.belvovio.ddna.usecases

import com.belvovio.ddna.model.DownloadSitesResult
import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

class DownloadSitesListUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(url: String): DownloadSitesResult = repository.downloadSitesList(url)
}
