/*
 * Holds a bookmark's logo link, target URL and display text as mutable fields.
 */
package com.belvovio.ddna.model

data class RemoteBookmark(var linkLogo: String, var linkURL: String, var linkText: String) {
}
