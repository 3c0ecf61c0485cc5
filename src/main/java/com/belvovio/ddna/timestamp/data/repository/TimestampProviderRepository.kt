/*
 * Declares access to stored timestamp providers keyed by name, plus a remembered last-used
 * provider that may be null.
 */
package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel

/**
 * The user's timestamp providers, by name, with the one used last.
 */
interface TimestampProviderRepository {
    fun getLastUsedProvider(): TimestampProviderModel?
    fun setLastUsedProvider(value: TimestampProviderModel?)
    fun getAll(): List<TimestampProviderModel>
    fun delete(providerName: String): Boolean
    /**
     * Declared non-null, unlike getLastUsedProvider, so implementations must return a provider for
     * the given name.
     */
    fun get(providerName: String): TimestampProviderModel
    fun add(provider: TimestampProviderModel): Boolean
    fun update(oldProviderName: String, provider: TimestampProviderModel): Boolean
    fun count(): Int
}
