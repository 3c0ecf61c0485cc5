package com.belvovio.ddna.usecases

import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

/**
 * The sites of the current country followed by the user's favourites.
 */
class GetSitesListUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(): List<Bookmark> = repository.getList()
}
