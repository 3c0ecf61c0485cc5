/*
 * Carries a reset-pin call's outcome: HTTP code, status, message, exception.
 */
package com.belvovio.ddna.view.resetpin.model

data class ApiResetPinCustomResult (
    val code: Int?,
    val status: String? = "",
    val message: String? = "",
    val exception: Exception? = null
)
