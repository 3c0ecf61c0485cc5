package com.belvovio.ddna.timestamp.data.datasource

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel

/**
 * Where the timestamp providers are kept: read and written as a whole list.
 */
interface TimestampProviderDataSource {
    fun getAll(): List<TimestampProviderModel>
    fun saveAll(providers: List<TimestampProviderModel>)
}
