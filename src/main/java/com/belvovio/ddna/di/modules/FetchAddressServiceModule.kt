/*
 * Hilt module, scoped to services, that picks the AddressFormatter implementation according to the
 * build flavor.
 */
package com.belvovio.ddna.di.modules

import com.belvovio.ddna.BuildConfig
import com.belvovio.ddna.controller.utils.AddressFormatter
import com.belvovio.ddna.controller.utils.AddressFormatterImpl
import com.belvovio.ddna.controller.utils.AddressFormatterNewAlgoImpl

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ServiceComponent

@Module
@InstallIn(ServiceComponent::class)
object FetchAddressServiceModule {

    @Provides
    fun provideAddressFormatter(): AddressFormatter {
        // Only the "caymansegov" flavor gets the new-algorithm formatter; every other flavor gets
        // AddressFormatterImpl.
        return if (BuildConfig.FLAVOR == "caymansegov") AddressFormatterNewAlgoImpl() else AddressFormatterImpl()
    }

}
