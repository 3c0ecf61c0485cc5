/*
 * Context helpers for a cookie file named cookies under filesDir. One clears that file and the
 * WebView CookieManager; the other reads cookie values from a built client's jar.
 */
@file:JvmName("CookiesUtils")

package com.belvovio.ddna.controller.utils

import android.content.Context
import android.webkit.CookieManager

import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.core.Logger

import java.io.File

fun Context.getCookieFilePath(): String {
    return File(filesDir, "cookies").absolutePath
}

fun Context.removeAllCookies() {
    try {
        CookieManager.getInstance().removeAllCookies { }
        File(getCookieFilePath()).delete()
    } catch (e: Exception) {
        Logger.error(e)
    }
}

fun Context.getAllCookies(): List<String> {
    return try {
        val okHttpClient = CustomHttpClient.build(this, null)
        // If the jar is of another type, the cast throws and the function returns an empty list.
        val cookieJar = okHttpClient.cookieJar as CustomCookieJar
        cookieJar.getCookies()
    } catch (e: Exception) {
        Logger.error(e)
        emptyList()
    }
}
