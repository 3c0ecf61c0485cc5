/*
 * Suspends while SitesRepository loads the bookmark countries, and returns that list as is.
 */
package com.belvovio.ddna.usecases

import com.belvovio.ddna.model.BookmarkCountry
import com.belvovio.ddna.repository.interfaces.SitesRepository
import javax.inject.Inject

class GetCountriesListUseCase @Inject constructor(private val repository: SitesRepository) {
    suspend operator fun invoke(): List<BookmarkCountry> = repository.getCountryList()
}
