/*
 * Copies every file under the configured document folder of the shared Documents and Downloads
 * directories into the app storage directory while running as a foreground service. onStartCommand
 * first shows a low-priority notification, then starts one background thread. That thread copies
 * the documents folder, then the downloads folder, and writes the migration flags to
 * PreferencesManager. Subfolders are flattened into the target, and name clashes are settled by a
 * numeric prefix.
 */
package com.belvovio.ddna.controller.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.PreferencesManager
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.FileUtils
import java.io.File

class ScopedStorageMigrationService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 12333
    }

    private var migration: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the thread check, so the notification is posted on every start, even while a
        // copy is already running.
        startForeground()
        // Copies off the main thread; a start while a copy runs does not begin a second one.
        if (migration?.isAlive != true) migration = Thread { startMigration() }.apply { start() }
        // If the process is killed, the system does not recreate the service to resume the copy.
        return START_NOT_STICKY
    }

    private fun startMigration() {
        val targetDirectory = FileUtils.getStorageDir(applicationContext)

        val documentFolder = com.belvovio.bit4utils.io.FileUtils.getStorageDir(
            Environment.DIRECTORY_DOCUMENTS,
            ConfigurationManager.getDocumentFolderName(applicationContext)
        )
        migrate(documentFolder, targetDirectory)

        val downloadFolder = com.belvovio.bit4utils.io.FileUtils.getStorageDir(
            Environment.DIRECTORY_DOWNLOADS,
            ConfigurationManager.getDocumentFolderName(applicationContext)
        )
        migrate(downloadFolder, targetDirectory)

        // Reached only after both folders are copied; an exception thrown by a copy ends the
        // thread before these flags are written.
        PreferencesManager.setScopedStorageMigrationLoading(false)
        PreferencesManager.setScopedStorageMigrationExecuted(true)
        // Passing true also removes the notification.
        stopForeground(true)
    }

    /**
     * Recursive walk in which every regular file, at any depth, lands directly in
     * destinationDirectory, so subfolder structure is lost. listFiles returns null for a missing,
     * unreadable or non-directory path, which makes the call do nothing.
     */
    private fun migrate(file: File, destinationDirectory: File) {
        // The lambda's file shadows the parameter, so inside the loop it is the child entry.
        file.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                migrate(file, destinationDirectory)
            } else {
                val destinationFile = File(destinationDirectory, file.name)
                if (!destinationFile.exists()) {
                    file.copyTo(destinationFile)
                } else {
                    // Example: if report.pdf already exists, 2_report.pdf is tried, then
                    // 3_report.pdf, and the file is copied to the first free name.
                    var hasFound = false
                    var progressive = 2
                    while (!hasFound) {
                        val progressiveDestinationFile = File(destinationDirectory, "${progressive}_${file.name}")
                        if (!progressiveDestinationFile.exists()) {
                            file.copyTo(progressiveDestinationFile)
                            hasFound = true
                        } else progressive++
                    }
                }
            }
        }
    }

    private fun getDestinationFilePath(file : File) : String {
        if(file.name == ConfigurationManager.getDocumentFolderName(applicationContext)) return ""
        file.parentFile ?: return file.name
        return getDestinationFilePath(file.parentFile) + "/" + file.name
    }

    private fun getDestinationFilePath(file : File, progressive : Int) : String {
        if(file.name == ConfigurationManager.getDocumentFolderName(applicationContext)) return ""
        file.parentFile ?: return "${progressive}_${file.name}"
        return getDestinationFilePath(file.parentFile) + "/" + "${progressive}_${file.name}"
    }

    /**
     * This no-argument overload builds the notification and hands it to Service.startForeground
     * under NOTIFICATION_ID. On API 26 and later the channel must exist before posting, so it is
     * created first.
     */
    private fun startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel()

        val builder = NotificationCompat.Builder(this, getString(R.string.scopedstorage_migration_service_channel_id))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(getString(R.string.scopedstorage_migration_service_notification_title))
            .setContentText(getString(R.string.scopedstorage_migration_service_notification_content))
            .setCategory(Notification.CATEGORY_SERVICE)

        startForeground(NOTIFICATION_ID, builder.build())
    }

    /**
     * Re-creating a channel with the same id does not add a second one, so this runs on every
     * start.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            getString(R.string.scopedstorage_migration_service_channel_id),
            getString(R.string.scopedstorage_migration_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    /**
     * Started-only service: returning null means clients cannot bind.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
