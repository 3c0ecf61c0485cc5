package com.belvovio.ddna.controller.utils

import android.content.Context
import android.webkit.CookieManager

import com.belvovio.ddna.core.Logger

import java.io.File

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class CustomCookieJar(private val context: Context) : CookieJar {

    private val cookieMap by lazy { mutableMapOf<String, Cookie>() }

    private val cookieManager by lazy { CookieManager.getInstance() }

    init {
        File(context.getCookieFilePath()).run {
            if (!exists()) {
                createNewFile()
            }
        }
    }

    fun getCookies() = synchronized(this) { cookieMap.values.map { it.value } }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // The file is read only while the map is empty, so in effect once per instance; later
        // lines override earlier ones with the same key. Each line is parsed against the address
        // that set it, written before a tab; a line without one is skipped.
        synchronized(this) {
            if (cookieMap.isEmpty()) {
                File(context.getCookieFilePath())
                    .readLines()
                    .mapNotNull { line -> line.substringBefore('\t').toHttpUrlOrNull()?.let { Cookie.parse(it, line.substringAfter('\t')) } }
                    .forEach { cookie ->
                        cookieMap[cookie.getCookieStoringKey()] = cookie
                    }
            }
            // Expired cookies stay in the map but are not sent, nor those of other hosts or paths.
            return cookieMap
                .filter { it.value.expiresAt > System.currentTimeMillis() && it.value.matches(url) }
                .map { it.value }
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this) {
            val file = File(context.getCookieFilePath())
            // Each cookie is appended to the file after the address that set it, and also set in
            // the WebView CookieManager, so both share the session.
            cookies.forEach { cookie ->
                file.appendText("${url.resolve("/")}\t$cookie\n")
                cookieMap[cookie.getCookieStoringKey()] = cookie
                Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ domain: ${cookie.domain}")
                cookieManager.setCookie("${cookie.domain}", cookie.toString())
            }
        }
    }


    private fun Cookie.getCookieStoringKey(): String {
        return name + domain
    }

}
