package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.network.responses.ResetPinBodyResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The reset-PIN server: sends the one-time password, then resets the PIN with it.
 */
interface ResetPinApiService {
    @POST("send_otp")
    suspend fun sendOTP(@Body requestBody: SendOTPBodyRequest): Response<Unit>

    @POST("reset_pin")
    suspend fun resetPin(@Body requestBody: ResetPinBodyRequest): Response<ResetPinBodyResponse>
}
