/*
 * Wraps the OTP request: invoking the use case passes the request body to the repository's sendOTP
 * and returns its result unchanged.
 */
package com.belvovio.ddna.view.resetpin.usecases

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository

class SendOTPUseCase (private val repository: ResetPinRepository) {
    suspend operator fun invoke(requestBody: SendOTPBodyRequest): ApiResetPinCustomResult {
        return repository.sendOTP(requestBody)
    }
}
