/*
 * Request body for the send-OTP call; both fields are non-null strings.
 */
package com.belvovio.ddna.view.resetpin.network.requests

data class SendOTPBodyRequest(
    val scratchcard: String,
    val password: String,
)
