/*
 * Persists the whole timestamp provider list as one Gson-encoded JSON string under a single key in
 * private SharedPreferences. saveAll overwrites that string every time, and getAll decodes it
 * back, so each save replaces the full list.
 */
package com.belvovio.ddna.timestamp.data.datasource

import android.content.Context
import android.content.SharedPreferences
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class TimestampProviderDataSourceImpl(context: Context) : TimestampProviderDataSource {
    private val SHARED_PREFERENCES_NAME = "__timestamp_providers__"
    private val PROVIDERS = "PROVIDERS"
    private val preferences: SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson: Gson = GsonBuilder().create()

    override fun getAll(): List<TimestampProviderModel> {
        val json = readProvidersJson()
        val result = json?.let {
            // The TypeToken keeps the generic element type, which Gson needs to build
            // TimestampProviderModel items rather than plain maps.
            val listType = object : TypeToken<List<TimestampProviderModel>>() {}.type
            gson.fromJson<List<TimestampProviderModel>>(it, listType)
        }
        // When nothing has been stored yet, callers get an empty list instead of null.
        return result ?: emptyList()
    }

    override fun saveAll(providers: List<TimestampProviderModel>) {
        val json: String = gson.toJson(providers, object : TypeToken<List<TimestampProviderModel>>() {}.type)
        val editor = preferences.edit()
        editor.putString(PROVIDERS, json)
        // apply writes asynchronously, so this returns before the preferences reach disk.
        editor.apply()
    }

    private fun readProvidersJson(): String? {
        return preferences.getString(PROVIDERS, null)
    }
}
