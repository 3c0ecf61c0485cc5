package com.belvovio.ddna.controller.networking.requests

/**
 * Every cloud request carries the account's credentials.
 */
interface BaseRequest {
    val username: String
    val password: String
}
