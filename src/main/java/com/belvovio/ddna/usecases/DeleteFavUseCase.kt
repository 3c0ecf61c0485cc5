/*
 * Removes the favourite saved under url through SitesRepository, returning its Boolean outcome.
 */
package com.belvovio.ddna.usecases

import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

class DeleteFavUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(url: String): Boolean = repository.deleteFav(url)
}
