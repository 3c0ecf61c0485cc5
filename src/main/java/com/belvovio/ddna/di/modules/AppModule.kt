/*
 * Hilt module that supplies one app-wide CoroutinesDispatcherProvider, so every injected class
 * gets the same dispatcher instance.
 */
package com.belvovio.ddna.di.modules

import com.belvovio.ddna.core.CoroutinesDispatcherProvider

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideCoroutinesDispatcherProvider(): CoroutinesDispatcherProvider =
        CoroutinesDispatcherProvider()
}
