/*
 * Turns reset-pin network calls into ApiResetPinCustomResult values, so callers never handle
 * Retrofit responses or exceptions. Each method makes one ResetPinApiHelper call and treats codes
 * 200 to 299 as success. Any thrown exception becomes a result with a null code, status "error",
 * the network_error string and the exception attached. The methods share no state.
 */
package com.belvovio.ddna.view.resetpin.repository

import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.R
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.network.responses.ResetPinBodyResponse
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

class ResetPinRepositoryImpl(private val resetPinApiHelper: ResetPinApiHelper) :
    ResetPinRepository {
    /**
     * Only the HTTP status is read, so status is the literal "success" or "error" and message is
     * the HTTP reason phrase.
     */
    override suspend fun sendOTP(requestBody: SendOTPBodyRequest): ApiResetPinCustomResult {
        try {
            val response = resetPinApiHelper.sendOTP(requestBody)
            // Inclusive range: 204 counts as success, while 300 and 404 do not.
            return if (response.code() in 200..299) {
                ApiResetPinCustomResult(code = response.code(), status = "success", message = response.message())
            } else {
                Logger.error(response.message())
                ApiResetPinCustomResult(code = response.code(), status = "error", message = response.message())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(e.message.toString())
            // The null code tells callers that no HTTP response was received, which separates this
            // case from an HTTP error.
            return ApiResetPinCustomResult(
                code = null,
                status = "error",
                message = Bit4Application.getAppContext()
                    .getString(R.string.network_error),
                e
            )
        }
    }

    override suspend fun resetPin(requestBody: ResetPinBodyRequest): ApiResetPinCustomResult {
        try {
            val response = resetPinApiHelper.resetPin(requestBody)
            if (response.code() in 200..299) {
                // A 2xx reply with no body still reports "success", with a null message.
                return ApiResetPinCustomResult(code = response.code(), status = response.body()?.status ?: "success", message = response.body()?.details)
            } else {
                Logger.error(response.message())
                // Retrofit leaves body() null on non-2xx replies, so this is the usual path, and
                // the server's status and details are recovered from errorBody.
                if (response.body() ==null && response.errorBody() !=null){
                    // The error body carries the same JSON shape as a successful response
                    val responseType = object : TypeToken<ResetPinBodyResponse>() {}.type
                    // Only JsonParseException is caught here; an IOException while reading the
                    // stream goes to the outer catch and gives the network_error result.
                    val body = try { Gson().fromJson<ResetPinBodyResponse>(response.errorBody()!!.charStream(), responseType) } catch (e: JsonParseException) { null }
                    // An empty or non-JSON error body gives null, so status "error", the HTTP code and
                    // a null message.
                    return ApiResetPinCustomResult(code = response.code(), status = body?.status ?: "error", message = body?.details)
                }
                else{
                    // This is reached when errorBody is also null; body() is null too, so the
                    // result has status "error" and a null message.
                    return ApiResetPinCustomResult(code = response.code(), status = response.body()?.status ?: "error", message = response.body()?.details)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(e.message.toString())
            return ApiResetPinCustomResult(
                code = null,
                status = "error",
                message = Bit4Application.getAppContext()
                    .getString(R.string.network_error),
                e
            )
        }
    }
}
