/*
 * Carries BaseRequest credentials plus an optional identifier and type, both null by default.
 */
package com.belvovio.ddna.controller.networking.requests

data class TokenInfoRequest(
    override val username: String,
    override val password: String,
    val identifier: Any? = null,
    val type: String? = null
) : BaseRequest
