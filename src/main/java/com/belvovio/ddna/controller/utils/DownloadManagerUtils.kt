/*
 * Builds a DownloadManager request that saves a URL into the public Downloads directory. The file
 * name comes from the Content-Disposition filename field or, if there is none, from the URL plus
 * an extension looked up from the MIME type. Quotes and any leading path are then removed from the
 * name. The request carries a tagged User-Agent and the WebView cookies for the URL's scheme and
 * host.
 */
@file:JvmName("DownloadManagerUtils")

package com.belvovio.ddna.controller.utils

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import com.belvovio.ddna.controller.utils.FileUtils.getFileNameAndExtensionOnly

import java.util.Locale

private fun lastPathSegment(name: String): String =
    name.substringAfterLast('/').substringAfterLast('\\').trim()

fun createDownloadManagerRequest(
    url: String,
    userAgent: String,
    contentDisposition: String,
    mimetype: String
): DownloadManager.Request {

    val tmp = contentDisposition.lowercase(Locale.getDefault())
    var filename: String? = null
    if (tmp.contains("filename=")) {
        val fields = contentDisposition.split(";".toRegex())
            .toTypedArray()
        for (field in fields) {
            if (field.lowercase(Locale.getDefault()).contains("filename=")) {
                // The last field holding filename= wins, and the whole name is lowercased. For
                // example, attachment; filename="Report.PDF" gives "report.pdf", and the quotes
                // are stripped further down.
                filename = field.lowercase(Locale.getDefault()).replace("filename=", "")
            }
        }
    } else {
        var filenameWithoutExtension = getFileNameAndExtensionOnly(url)
        val mimeTypeMap = MimeTypeMap.getSingleton()
        val extension = "." + mimeTypeMap.getExtensionFromMimeType(mimetype)
        // The extension is added only when MimeTypeMap knows the type and the name does not
        // already end with it. For example, report with application/pdf becomes report.pdf.
        if (mimeTypeMap.getExtensionFromMimeType(mimetype) != null
            && !filenameWithoutExtension.endsWith(extension)) {

            filenameWithoutExtension += extension
        }

        filename = filenameWithoutExtension
    }

    if (filename!!.contains("\"")) {
        val regex = "\"".toRegex()
        filename = regex.replace(filename, "").trim()
    }
    filename = lastPathSegment(filename!!)

    var ua = userAgent
    // The suffix is added only once, so a User-Agent that already carries it stays unchanged.
    if (!ua.contains(" - DigitalDNA-App")) {
        ua += " - DigitalDNA-App"
    }

    val cookies = CookieManager.getInstance().getCookie(
        Uri.Builder()
            .scheme(Uri.parse(url).scheme)
            .authority(Uri.parse(url).host)
            .build()
            .toString()
    )

    return DownloadManager.Request(
        Uri.parse(
            url
        )
    )
        .addRequestHeader("User-Agent", ua)
        .addRequestHeader("Cookie", cookies)
        .apply {
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //Notify client once download is completed!
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                filename
            )
        }
}
