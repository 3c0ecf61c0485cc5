package com.belvovio.ddna.usecases

import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

/**
 * The Last-Modified header of the sites list at url; null when the server sends none.
 */
class GetLastModifiedUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(url: String): String? = repository.getLastModified(url)
}
