/*
 * Hilt module that supplies activities with a ScopedStorageMigrationServiceManager built on the
 * application context rather than the activity.
 */
package com.belvovio.ddna.di.modules

import android.content.Context

import com.belvovio.ddna.controller.manager.ScopedStorageMigrationServiceManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.components.ActivityComponent

@Module
@InstallIn(ActivityComponent::class)
object HistoryActivityModule {

    /**
     * Unscoped, so each injection creates a new manager.
     */
    @Provides
    fun provideScopedStorageMigrationManager(@ApplicationContext context: Context): ScopedStorageMigrationServiceManager =
        ScopedStorageMigrationServiceManager(context)
}
