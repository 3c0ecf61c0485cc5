/*
 * Wraps the reset-PIN call: invoking the use case passes the request body to the repository and
 * returns its result unchanged.
 */
package com.belvovio.ddna.view.resetpin.usecases

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository

class ResetPinUseCase (private val repository: ResetPinRepository) {
    suspend operator fun invoke(requestBody: ResetPinBodyRequest): ApiResetPinCustomResult {
        return repository.resetPin(requestBody)
    }
}
