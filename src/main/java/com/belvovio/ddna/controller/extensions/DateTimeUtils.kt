/*
 * Formats a Date in the given time zone with a SimpleDateFormat pattern, returning "----" whenever
 * formatting throws, for example on an invalid or null pattern.
 */
@file:JvmName("DateTimeUtils")

package com.belvovio.ddna.controller.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@JvmOverloads
fun Date.formatDateTime(outputFormat: String? = "dd/MM/yyyy HH:mm:ss 'GMT'XXX", timeZone: TimeZone): String =
    try {
        val outputSdf = SimpleDateFormat(outputFormat, Locale.getDefault())
        outputSdf.timeZone = timeZone
        outputSdf.format(this)
    } catch (e: Exception) {
        "----"
    }
