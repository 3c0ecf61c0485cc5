/*
 * Pairs a TokenInfoModel result with an ErrorModel and error code as a BaseResponse; every field
 * defaults to null, so any subset may be supplied.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel
import com.belvovio.ddna.controller.networking.models.TokenInfoModel

data class TokenInfoResponse(
    override val result: TokenInfoModel? = null,
    override val error: ErrorModel? = null,
    override val errorCode: Int? = null
):BaseResponse<TokenInfoModel>
