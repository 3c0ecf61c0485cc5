/*
 * Carries credentials, PIN, type and file content for a signing request.
 */
package com.belvovio.ddna.controller.networking.requests

data class ECCSignBodyRequest(
    val username: String,
    val password: String,
    val pin: String,
    val type: String,
    val file: String
)
