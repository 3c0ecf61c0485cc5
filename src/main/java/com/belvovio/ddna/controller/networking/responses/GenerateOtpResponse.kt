/*
 * Pairs a GenerateOtpModel result with an ErrorModel and error code as a BaseResponse; every field
 * defaults to null.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel

data class GenerateOtpResponse(
    override val result: GenerateOtpModel? = null,
    override val error: ErrorModel? = null,
    override val errorCode: Int? = null
):BaseResponse<GenerateOtpModel>
