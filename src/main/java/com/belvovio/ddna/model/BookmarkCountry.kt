/*
 * One country's bookmark group: name, localized labels, flag image and remote links.
 */
package com.belvovio.ddna.model

data class BookmarkCountry(
    var name: String,
    var labels: LocalizedLabels?,
    var flagImage : String?,
    var links: List<RemoteBookmark>?
)
