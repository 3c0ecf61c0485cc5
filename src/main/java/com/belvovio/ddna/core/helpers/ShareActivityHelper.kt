/*
 * Builds ACTION_SEND or ACTION_SEND_MULTIPLE intents whose streams are content URIs from the app's
 * FileProvider. It then opens a system chooser titled with a localized share label.
 */
package com.belvovio.ddna.core.helpers

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.belvovio.ddna.controller.utils.FileUtils
import com.belvovio.ddna.core.R
import java.io.File
import kotlin.jvm.Throws
import kotlin.jvm.JvmStatic

/**
 * Shares files using the Android native share mechanism.
 */
object ShareActivityHelper {
    @JvmStatic
    @Throws(Exception::class)
    fun share(activity: Activity, filePath: String) {
        val file = File(filePath)
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = FileUtils.getMimeType(file)
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths, and
            // that exception reaches the caller.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file))
        }
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_uppercase)))
    }

    @JvmStatic
    @Throws(Exception::class)
    fun share(activity: Activity, paths: Array<String>) {
        val fileURIs = paths
            .map { filePath -> File(filePath) }
            .mapNotNull { file -> FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file) }
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            // A wildcard type is used because the shared files may have different MIME types.
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(fileURIs))
        }
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_uppercase)))
    }
}
