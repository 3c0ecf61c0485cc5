package com.belvovio.ddna.di.modules

import com.belvovio.ddna.repository.interfaces.SitesRepository
import com.belvovio.ddna.usecases.DownloadSitesListUseCase
import com.belvovio.ddna.usecases.GetLastModifiedUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ServiceComponent

/**
 * Hilt module that gives services the use cases for checking the remote list's Last-Modified
 * header and for downloading the list.
 */
@Module
@InstallIn(ServiceComponent::class)
object SiteListServiceModule {

    /**
     * Unscoped, so each injection creates a new use case, though all of them share the singleton
     * repository.
     */
    @Provides
    fun provideGetLastModifiedUseCase(repository: SitesRepository) =
        GetLastModifiedUseCase(repository)

    @Provides
    fun provideDownloadSitesListUseCase(repository: SitesRepository) =
        DownloadSitesListUseCase(repository)
}
