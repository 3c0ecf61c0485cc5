/*
 * Declares the asynchronous signing contract that repository implementations fulfil.
 */
package com.belvovio.ddna.controller.networking.repository

import com.belvovio.ddna.controller.networking.models.ECCSignCustomResult
import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest
import java.util.concurrent.CompletableFuture

interface ECCSignRepository {

    /**
     * Callers receive the ECCSignCustomResult when the returned future completes.
     */
    fun doSign(requestBody: ECCSignBodyRequest): CompletableFuture<ECCSignCustomResult>

}
