/*
 * Static helpers for three jobs: choosing a bookmarks country from the stored language or the
 * device locale, turning user input into a web address or a Google search address, and checking
 * whether the media documents provider is installed. The helpers keep no mutable state. The media
 * check relies on the private authority constant declared next to it. The URL helper opens a
 * network connection, so it blocks until the probe connects or fails.
 */
package com.belvovio.ddna.controller.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import com.belvovio.ddna.controller.utils.ConfigurationManager.COUNTRY
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

class Utils {
    companion object {


        /**
         * The stored language is checked first against each country's enum name, then the device
         * locale string for a smaller set of countries, and a match counts only if that country is
         * in the available list. For example, with the stored language ES, ES unavailable, locale
         * es_PE and ES_PE available, the result is ES_PE. With no match, the first available
         * country is returned.
         */
        fun getCountryForBookmarks(context: Context): ConfigurationManager.COUNTRY {
            val countries = ConfigurationManager.getCountries(
                context,
                PrefUtils.getCachedDynamicLinksCountriesNames()
            )
            return when {
                PrefUtils.getLanguage("") == COUNTRY.IT.name && countries.contains(
                    COUNTRY.IT
                ) -> COUNTRY.IT
                PrefUtils.getLanguage("") == COUNTRY.ES.name && countries.contains(
                    COUNTRY.ES
                ) -> COUNTRY.ES
                PrefUtils.getLanguage("") == COUNTRY.ES_GT.name && countries.contains(
                    COUNTRY.ES_GT
                ) -> COUNTRY.ES_GT
                PrefUtils.getLanguage("") == COUNTRY.ES_PE.name && countries.contains(
                    COUNTRY.ES_PE
                ) -> COUNTRY.ES_PE
                PrefUtils.getLanguage("") == COUNTRY.ES_DO.name && countries.contains(
                    COUNTRY.ES_DO
                ) -> COUNTRY.ES_DO
                PrefUtils.getLanguage("") == COUNTRY.EN_KY.name && countries.contains(
                    COUNTRY.EN_KY
                ) -> COUNTRY.EN_KY
                PrefUtils.getLanguage("") == COUNTRY.ES_EC.name && countries.contains(
                    COUNTRY.ES_EC
                ) -> COUNTRY.ES_EC
                PrefUtils.getLanguage("") == COUNTRY.ES_PY.name && countries.contains(
                    COUNTRY.ES_PY
                ) -> COUNTRY.ES_PY
                Locale.getDefault().toString() == "it_IT" && countries.contains(
                    COUNTRY.IT
                ) -> COUNTRY.IT
                Locale.getDefault().toString() == "es_GT" && countries.contains(
                    COUNTRY.ES_GT
                ) -> COUNTRY.ES_GT
                Locale.getDefault().toString() == "es_PE" && countries.contains(
                    COUNTRY.ES_PE
                ) -> COUNTRY.ES_PE
                Locale.getDefault().toString() == "es_EC" && countries.contains(
                    COUNTRY.ES_EC
                ) -> COUNTRY.ES_EC
                Locale.getDefault().toString() == "es_PY" && countries.contains(
                    COUNTRY.ES_PY
                ) -> COUNTRY.ES_PY
                else -> countries[0]
            }
        }

        fun buildUrlOrGoogleResearch(url: String): String {
            var address = url
            if (address.toLowerCase().startsWith("https://"))
                return address
            else if (url.toLowerCase().startsWith("http://")) {
                address = address.replace("http://".toLowerCase(), "", ignoreCase = true)
            }
            if (address.contains(" ") || !address.contains(".")) {
                return "https://www.google.com/search?q=$address"
            }
            // Probe the host with a HEAD request; fall back to a web search if it is unreachable
            try {
                val connection =
                    URL("http://$address").openConnection() as HttpURLConnection
                // The value is in milliseconds, so the connect step waits up to 12 seconds before
                // failing over to a search.
                connection.connectTimeout = 12000 // a large amount

                connection.requestMethod = "HEAD"
                // Only a malformed URL or an I/O failure leads to the search fallback. The
                // response status is never read, so any answering host counts as reachable.
                connection.connect()
            } catch (e: MalformedURLException) {
                return "https://www.google.com/search?q=$address"
            } catch (e: IOException) {
                return "https://www.google.com/search?q=$address"
            }

            address = "http://$address"
            return address

        }

        /**
         * @param context
         * @return true if MediaProvider is supported
         */
        fun isMediaProviderSupported(context: Context): Boolean {
            // queryIntentContentProviders exists only from API 19, so older devices always get
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val manager = context.packageManager
                val providers = manager.queryIntentContentProviders(Intent(DocumentsContract.PROVIDER_INTERFACE), 0)
                for (provider in providers) {
                    // Entries without provider info are skipped rather than dereferenced.
                    if (provider?.providerInfo != null) {
                        // A content URI is built from the authority so the shared authority check
                        // below can compare it through Uri.getAuthority.
                        val uri = Uri.parse("content://" + provider.providerInfo.authority)
                        if (isMediaDocumentProvider(uri))
                            return true
                     }
                }
            }
            return false
        }

        private val MEDIA_DOCUMENT_PROVIDER_AUTHORITY
                = "com.android.providers.media.documents"

        private fun isMediaDocumentProvider(uri: Uri): Boolean {
            return MEDIA_DOCUMENT_PROVIDER_AUTHORITY == uri.authority
        }
    }
}
