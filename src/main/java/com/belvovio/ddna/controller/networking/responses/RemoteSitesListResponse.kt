/*
 * Holds a required list of BookmarkCountry entries and an optional privacy URL, both reassignable.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.model.BookmarkCountry

data class RemoteSitesListResponse(
    var countries: List<BookmarkCountry>,
    var privacyUrl: String? = null
)
