/*
 * Hilt module that supplies activities with the timestamp provider data source and repository.
 * When ConfigurationManager defines a static timestamp, that source is replaced by one that serves
 * a single fixed provider and ignores saves.
 */
package com.belvovio.ddna.di.modules

import android.content.Context

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.qualifiers.ApplicationContext

@Module
@InstallIn(ActivityComponent::class)
object TimestampProvidersModule {

    @Provides
    fun provideTimestampProviderDataSource(@ApplicationContext context: Context): TimestampProviderDataSource {
        val timestampProviders = ConfigurationManager.getStaticTimestamp(context)
        // An empty static value falls back to TimestampProviderDataSourceImpl; any other value
        // switches to the fixed in-memory source below.
        return if (timestampProviders.isEmpty()) TimestampProviderDataSourceImpl(context)
        else object : TimestampProviderDataSource {

            private val staticProvider by lazy {
                // The static value is read again here, on first access, rather than reusing the
                // value read above.
                val url = ConfigurationManager.getStaticTimestamp(context)
                TimestampProviderModel("", url)
            }

            // Always returns exactly one provider, with an empty name and the static URL.
            override fun getAll(): List<TimestampProviderModel> = listOf(staticProvider)

            // Saves are ignored, so the list that getAll returns can never change.
            override fun saveAll(providers: List<TimestampProviderModel>) {}
        }
    }

    /**
     * The repository wraps whichever data source was chosen above.
     */
    @Provides
    fun provideTimestampProviderRepository(dataSource: TimestampProviderDataSource): TimestampProviderRepository =
        TimestampProviderRepositoryImpl(dataSource)
}
