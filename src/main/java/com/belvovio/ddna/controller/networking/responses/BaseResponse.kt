package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel

/**
 * A cloud answer: the result, or the error and its code.
 */
interface BaseResponse<T> {
    val result: T?
    val error: ErrorModel?
    val errorCode: Int?
}
