/*
 * Supplies a GetCountriesListUseCase through Hilt's application-wide component, wrapping whichever
 * SitesRepository the graph binds.
 */
package com.belvovio.ddna.view.selectcountry.di.modules

import com.belvovio.ddna.repository.interfaces.SitesRepository
import com.belvovio.ddna.usecases.GetCountriesListUseCase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object SelectCountryViewModelModule {

    /**
     * Singleton scope gives every injection point one shared use case for the application's
     * lifetime.
     */
    @Provides
    @Singleton
    fun provideGetCountriesListUseCase(repository: SitesRepository) : GetCountriesListUseCase =
        GetCountriesListUseCase(repository = repository)
}
