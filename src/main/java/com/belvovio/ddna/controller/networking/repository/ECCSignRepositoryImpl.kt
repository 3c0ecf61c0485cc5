package com.belvovio.ddna.controller.networking.repository

import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.R
import com.belvovio.ddna.controller.networking.api.ECCSignApiHelper
import com.belvovio.ddna.controller.networking.models.ECCSignCustomResult
import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest
import com.belvovio.ddna.core.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

class ECCSignRepositoryImpl(private val eccSignApiHelper: ECCSignApiHelper): ECCSignRepository {

    /**
     * This runs in GlobalScope, so it is not cancelled with any caller's lifecycle. callSignApi
     * catches exceptions, so the future completes with an error result instead of failing.
     */
    override fun doSign(requestBody: ECCSignBodyRequest): CompletableFuture<ECCSignCustomResult> = GlobalScope.future {
        return@future callSignApi(requestBody)
    }

    private suspend fun callSignApi(requestBody: ECCSignBodyRequest): ECCSignCustomResult {
        return try {
            val response = eccSignApiHelper.doSign(requestBody = requestBody)
            // Any 2xx code counts as success. The body may still be null, which leaves
            // signedFileBase64 null.
            if (response.code() in 200..299) {
                ECCSignCustomResult(code = response.code(), status = "success", message = response.message(), signedFileBase64 = response.body()?.signature, exception = null)
            } else {
                Logger.error(response.message())
                // For HTTP failures, exception is null and code is set. This tells them apart
                // from exceptions, which get a null code and a non-null exception.
                ECCSignCustomResult(code = response.code(), status = "error", message = response.message(), signedFileBase64 = null, exception = null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(e.message.toString())
            ECCSignCustomResult(code = null, status = "error", message = Bit4Application.getAppContext().getString(R.string.network_error), signedFileBase64 = null, exception = e)
        }
    }
}
