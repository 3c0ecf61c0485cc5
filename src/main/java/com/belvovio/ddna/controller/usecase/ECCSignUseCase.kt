/*
 * Wraps ECCSignRepository as a callable use case: invoking it passes the request body to doSign
 * and returns the repository's future directly.
 */
package com.belvovio.ddna.controller.usecase

import com.belvovio.ddna.controller.networking.models.ECCSignCustomResult
import com.belvovio.ddna.controller.networking.repository.ECCSignRepository
import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest

import java.util.concurrent.CompletableFuture

class ECCSignUseCase (
    private val repository: ECCSignRepository
) {
    operator fun invoke(
        requestBody: ECCSignBodyRequest
    ): CompletableFuture<ECCSignCustomResult> = repository.doSign(requestBody)
}
