/*
 * Gson maps JSON error_code to errorCode; absent fields stay null through the defaults.
 */
package com.belvovio.ddna.controller.networking.models

import com.google.gson.annotations.SerializedName

data class ErrorModel(
    val code: Int? = null,
    @SerializedName("error_code")
    val errorCode: Int? = null
)
