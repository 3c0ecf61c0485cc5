/*
 * Contract of the reset-PIN flow: both suspending calls, sending the one-time password and
 * resetting the PIN, turn a request body into an ApiResetPinCustomResult.
 */
package com.belvovio.ddna.view.resetpin.repository.interfaces

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

interface ResetPinRepository {
    suspend fun sendOTP(requestBody: SendOTPBodyRequest): ApiResetPinCustomResult
    suspend fun resetPin(requestBody: ResetPinBodyRequest): ApiResetPinCustomResult
}
