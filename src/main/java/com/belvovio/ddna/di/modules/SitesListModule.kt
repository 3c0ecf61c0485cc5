/*
 * Hilt module that wires the site data chain as singletons: SitesDataSourceImpl takes the
 * application context and the shared DownloadSitesApiHelper, and SitesRepositoryImpl wraps that
 * data source.
 */
package com.belvovio.ddna.di.modules

import android.content.Context

import com.belvovio.ddna.controller.networking.api.DownloadSitesApiHelper
import com.belvovio.ddna.data.SitesDataSourceImpl
import com.belvovio.ddna.data.interfaces.SitesDataSource
import com.belvovio.ddna.repository.SitesRepositoryImpl
import com.belvovio.ddna.repository.interfaces.SitesRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object SitesListModule {

    /**
     * Being a singleton matters here, because SitesDataSourceImpl keeps allSitesList between
     * calls; separate instances would report different list sizes.
     */
    @Provides
    @Singleton
    fun providesSitesDataSource(
        @ApplicationContext context: Context,
        downloadSitesApiHelper: DownloadSitesApiHelper
    ): SitesDataSource =
        SitesDataSourceImpl(context, downloadSitesApiHelper)

    /**
     * The repository gets the same data source instance that every other consumer injects.
     */
    @Provides
    @Singleton
    fun providesSitesRepository(
        sitesDataSource: SitesDataSource
    ): SitesRepository =
        SitesRepositoryImpl(sitesDataSource)
}
