/*
 * Reset-pin response shape; the repository also parses error bodies into it.
 */
package com.belvovio.ddna.view.resetpin.network.responses

data class ResetPinBodyResponse(
    val status: String,
    val details: String
)
