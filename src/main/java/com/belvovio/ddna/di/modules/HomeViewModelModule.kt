/*
 * Hilt module that provides app-wide singleton use cases for reading the site list and for adding
 * and deleting favourites.
 */
package com.belvovio.ddna.di.modules

import com.belvovio.ddna.repository.interfaces.SitesRepository
import com.belvovio.ddna.usecases.AddFavUseCase
import com.belvovio.ddna.usecases.DeleteFavUseCase
import com.belvovio.ddna.usecases.GetSitesListUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object HomeViewModelModule {

    /**
     * All three use cases wrap the same singleton SitesRepository from SitesListModule, so they
     * share its data source and its cached list.
     */
    @Provides
    @Singleton
    fun provideGetSitesListUseCase(repository: SitesRepository) =
        GetSitesListUseCase(repository)

    @Provides
    @Singleton
    fun provideAddFavUseCase(repository: SitesRepository) =
        AddFavUseCase(repository)

    @Provides
    @Singleton
    fun provideDeleteFavUseCase(repository: SitesRepository) =
        DeleteFavUseCase(repository)

}
