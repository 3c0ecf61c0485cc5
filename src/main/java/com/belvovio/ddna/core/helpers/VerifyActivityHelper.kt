/*
 * Sends one or more files to a given activity class with ACTION_SEND or ACTION_SEND_MULTIPLE. It
 * uses file or parsed URIs rather than FileProvider content URIs and starts the activity directly,
 * without a chooser.
 */
package com.belvovio.ddna.core.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belvovio.ddna.controller.utils.FileUtils
import java.io.File
import kotlin.jvm.Throws
import kotlin.jvm.JvmStatic

/**
 * Sends files to other apps for verification using the Android native share mechanism.
 */
object VerifyActivityHelper {
    @JvmStatic
    @Throws(Exception::class)
    fun verify(activity: Activity, clazz: Class<out Activity>, file: File, mimeType: String? = null)
    {
        val sendIntent = Intent(activity, clazz).apply {
            action = Intent.ACTION_SEND
            // An explicit mimeType takes precedence; otherwise the type is derived from the file's
            // absolute path.
            type = mimeType ?: FileUtils.getMimeType(file.absolutePath)
            putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        }
        activity.startActivity(sendIntent)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun verify(activity: Activity, clazz: Class<out Activity>, paths: Array<String>) {
        val fileURIs = paths
            .map {
                if (it.contains("://")) { Uri.parse(it) } else { Uri.fromFile(File(it)) }
            }
            .mapNotNull { it }
        val sendIntent = Intent(activity, clazz).apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(fileURIs))
        }
        activity.startActivity(sendIntent)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun verify(activity: Activity, clazz: Class<out Activity>, file: File)
    {
        // Delegates with a null type, so the MIME type is inferred from the file path.
        verify(activity, clazz, file, null)
    }
}
