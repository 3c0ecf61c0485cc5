/*
 * Keeps an in-memory cache of timestamp providers, filled from the data source at construction,
 * and writes the whole list back after each change. Lookups by provider name run against the
 * cache. getAll and count reload the cache from storage, replacing whatever it held.
 */
package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource

class TimestampProviderRepositoryImpl(private val dataSource: TimestampProviderDataSource) :
    TimestampProviderRepository {

    /**
     * getAll returns this same live list, so a caller's reference is cleared and refilled by later
     * reloads.
     */
    private val providers: MutableList<TimestampProviderModel> = arrayListOf()

    init {
        getAll()
    }

    override fun getLastUsedProvider(): TimestampProviderModel? {
        return this.providers.firstOrNull {
            it.isLastUsed
        }
    }

    override fun setLastUsedProvider(value: TimestampProviderModel?) {
        // Only providers equal to value get the flag; passing null clears it on every provider.
        providers.forEach { item ->
            item.isLastUsed = item == value
        }
        try {
            dataSource.saveAll(this.providers)
        } catch (ex: Exception) {
        }
    }

    override fun getAll(): List<TimestampProviderModel> {
        this.providers.clear()
        this.providers.addAll(dataSource.getAll())
        return this.providers
    }

    override fun delete(providerName: String): Boolean {
        val deleteIndex = this.providers.indexOfFirst { it.name == providerName }
        if (deleteIndex >= 0) {
            this.providers.removeAt(deleteIndex)
            dataSource.saveAll(this.providers)
        }
        return true
    }

    override fun get(providerName: String): TimestampProviderModel {
        // single throws when no provider, or more than one, has this name.
        return this.providers.single { it.name == providerName }
    }

    override fun add(provider: TimestampProviderModel): Boolean {
        this.providers.add(provider)
        try {
            dataSource.saveAll(this.providers)
            return true
        } catch (ex: Exception) {
            throw Exception(ex)
        }
    }

    override fun update(oldProviderName: String, provider: TimestampProviderModel): Boolean {
        // Matching uses the old name so that a provider can be renamed. Its fields are copied onto
        // the cached object in place before the list is saved.
        val foundProvider = this.providers.firstOrNull { it.name == oldProviderName }
        return if (foundProvider != null) {
            foundProvider.policyOid = provider.policyOid
            foundProvider.password = provider.password
            foundProvider.username = provider.username
            foundProvider.name = provider.name
            foundProvider.url = provider.url
            foundProvider.isLastUsed = provider.isLastUsed
            dataSource.saveAll(this.providers)
            true
        } else false
    }

    override fun count(): Int {
        return getAll().size
    }
}
