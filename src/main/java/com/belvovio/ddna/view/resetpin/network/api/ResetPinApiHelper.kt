/*
 * Forwards reset-pin calls to ResetPinApiService unchanged and returns its raw Retrofit responses.
 */
package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.network.responses.ResetPinBodyResponse
import retrofit2.Response

class ResetPinApiHelper(private val resetPinApiService: ResetPinApiService) {
    /**
     * Response<Unit> has no body, so callers only ever see the status code and message.
     */
    suspend fun sendOTP(requestBody: SendOTPBodyRequest): Response<Unit> =
        resetPinApiService.sendOTP(requestBody)

    suspend fun resetPin(requestBody: ResetPinBodyRequest): Response<ResetPinBodyResponse> =
    resetPinApiService.resetPin(requestBody)
}
