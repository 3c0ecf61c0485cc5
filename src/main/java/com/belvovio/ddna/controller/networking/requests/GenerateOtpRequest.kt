/*
 * Carries only the account credentials that BaseRequest requires.
 */
package com.belvovio.ddna.controller.networking.requests

data class GenerateOtpRequest(
    override val username: String,
    override val password: String
) : BaseRequest
