/*
 * Mutable file record; every field is nullable, and size defaults to zero while the others default
 * to null.
 */
package com.belvovio.ddna.model.configuration

data class FileInfo(
    var name: String? = null,
    var path: String? = null,
    var mimeType: String? = null,
    var size: Long? = 0L
)
