/*
 * Turns HTML strings into plain text or styled spans, using legacy mode on API 24 and above and
 * the one-argument fromHtml below it.
 */
@file:JvmName("StringUtils")

package com.belvovio.ddna.controller.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.stripHtmlTags(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        /**
         * toString drops the markup and keeps only the rendered text.
         */
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    else
        Html.fromHtml(this).toString()

fun String.toHtmlSpan(): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    else
        Html.fromHtml(this)

// Groups the serial number in pairs of characters separated by spaces
fun String.formatSerialNumber() = this.replace(".{2}".toRegex(), "$0 ").trim()
