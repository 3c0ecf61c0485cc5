/*
 * Passes a sign request straight to the service and returns its Retrofit response unchanged.
 */
package com.belvovio.ddna.controller.networking.api

import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest

class ECCSignApiHelper(private val eccSignApiService: ECCSignApiService) {

    suspend fun doSign(requestBody: ECCSignBodyRequest) = eccSignApiService.doSign(requestBody)
}
