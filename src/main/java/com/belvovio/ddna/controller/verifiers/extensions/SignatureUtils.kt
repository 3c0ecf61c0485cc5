/*
 * Extension helpers for signature data: the algorithm name is resolved through OIDS from a raw
 * text node, and compact UTC timestamps are parsed into Date.
 */
@file:JvmName("SignatureUtils")

package com.belvovio.ddna.controller.verifiers.extensions

import com.belvovio.ddna.controller.utils.OIDS
import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val SignatureNode.signatureAlgorithm : String?
    get() {
        return textnodes["signatureAlgorithm"]?.let { OIDS.getOID(it) }
    }

/**
 * Expects two digits each for year, month, day, hour, minute and second, read as UTC. Returns null
 * after printing the stack trace when parsing fails.
 */
fun String.extractDate() : Date? {
    try {
        val format = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return null
}
