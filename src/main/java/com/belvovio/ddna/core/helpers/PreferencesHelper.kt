/*
 * Wraps the default shared preferences to read and write a single integer setting under a fixed
 * key.
 */
package com.belvovio.ddna.core.helpers

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit

class PreferencesHelper(context: Context) {
    private val settings = PreferenceManager.getDefaultSharedPreferences(context)

    var lastUsedFormatTimestamp: Int
        get() = settings.getInt(LAST_USED_FORMAT_TIMESTAMP, -1)
        set(value) = settings.edit { putInt(LAST_USED_FORMAT_TIMESTAMP, value) }

    private companion object {
        @Suppress("DeprecatedCallableAddReplaceWith")
        @Deprecated("")
        internal const val LAST_USED_FORMAT_TIMESTAMP = "__last_used_format_timestamp__"
    }
}
