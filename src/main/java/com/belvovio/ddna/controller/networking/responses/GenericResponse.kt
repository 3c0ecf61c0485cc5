/*
 * A BaseResponse whose result is untyped Any; its three fields have no defaults, so each must be
 * passed.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel

data class GenericResponse(
    override val result: Any?,
    override val error: ErrorModel?,
    override val errorCode: Int?
): BaseResponse<Any>
