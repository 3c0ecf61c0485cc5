/*
 * Defaults let callers fill only the fields that apply, such as exception on failure.
 */
package com.belvovio.ddna.controller.networking.models

data class ECCSignCustomResult(
    val code: Int?,
    val status: String = "",
    val message: String = "",
    val signedFileBase64: String? = null,
    val exception: Exception? = null
)
