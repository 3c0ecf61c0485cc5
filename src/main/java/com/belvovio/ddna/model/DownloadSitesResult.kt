/*
 * Outcome of a site download, with all three fields defaulting to null.
 */
package com.belvovio.ddna.model

data class DownloadSitesResult(
    val remoteCountries: List<BookmarkCountry>? = null,
    val privacyUrl: String? = null,
    val exception: Exception? = null
)
