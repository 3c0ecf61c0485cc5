/*
 * Wrapper that Gson writes with the nested model under the additional_data key.
 */
package com.belvovio.ddna.controller.networking.models

import com.google.gson.annotations.SerializedName

data class GenerateOtpModel(@SerializedName("additional_data") val additionalData: AdditionalDataModel)
