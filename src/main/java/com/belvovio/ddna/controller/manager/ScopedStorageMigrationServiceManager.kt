package com.belvovio.ddna.controller.manager

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvovio.ddna.controller.PreferencesManager
import com.belvovio.ddna.controller.service.ScopedStorageMigrationService

/**
 * Starts the one-time copy of the files in the public document folders into the app storage,
 * unless it has already run (the caller sets the loading flag).
 */
class ScopedStorageMigrationServiceManager(private val context: Context) {

    fun startMigration() {
        if (PreferencesManager.isScopedStorageMigrationExecuted()) return
        ContextCompat.startForegroundService(context, Intent(context, ScopedStorageMigrationService::class.java))
    }
}
