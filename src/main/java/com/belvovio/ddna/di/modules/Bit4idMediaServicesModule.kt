/*
 * Hilt module that builds a Bit4LocationManager from the application context and the Google-backed
 * manager implementation.
 */
package com.belvovio.ddna.di.modules

import android.content.Context

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager
import com.belvovio.bms.bit4locationmanager.google.Bit4LocationManagerGoogle

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object Bit4idMediaServicesModule {

    /**
     * Not scoped, so each injection point gets a newly built manager rather than a shared one.
     */
    @Provides
    fun provideLocationService(@ApplicationContext context: Context): Bit4LocationManager =
        Bit4LocationManager.Builder()
            .context(context)
            .manager(Bit4LocationManagerGoogle())
            .build()

}
