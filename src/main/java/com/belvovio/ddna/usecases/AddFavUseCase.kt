package com.belvovio.ddna.usecases

import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

/**
 * Saves a favourite; a missing icon is stored as "".
 */
class AddFavUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(label: String, url: String, icon: String?): Boolean =
        repository.addFav(label, url, icon ?: "")
}
