/*
 * Hilt module that gives the whole app a single DownloadSitesApiHelper, built on the service from
 * CustomHttpClient with the application context.
 */
package com.belvovio.ddna.di.modules

import android.content.Context

import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.api.DownloadSitesApiHelper

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ApiSitesModule {

    @Provides
    @Singleton
    fun providesApiHelper(
        @ApplicationContext context: Context
    ): DownloadSitesApiHelper =
        DownloadSitesApiHelper(CustomHttpClient.getDownloadSitesApiService(context))
}
