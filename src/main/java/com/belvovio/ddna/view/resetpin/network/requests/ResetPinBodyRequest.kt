/*
 * Request body for the reset-pin call; all four fields are non-null strings.
 */
package com.belvovio.ddna.view.resetpin.network.requests

data class ResetPinBodyRequest(
        val scratchcard: String,
        val password: String,
        val pin: String,
        val otp: String
)
