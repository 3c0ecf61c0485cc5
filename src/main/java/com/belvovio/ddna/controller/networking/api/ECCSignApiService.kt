/*
 * Retrofit interface that POSTs a request object, serialized as the body, to the signature path.
 */
package com.belvovio.ddna.controller.networking.api

import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest
import com.belvovio.ddna.controller.networking.responses.ECCSignBodyResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ECCSignApiService {
    /**
     * Relative path, so Retrofit resolves it against the configured base URL.
     */
    @POST("signature")
    suspend fun doSign(@Body requestBody: ECCSignBodyRequest): Response<ECCSignBodyResponse>
}
