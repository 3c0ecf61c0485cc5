/*
 * Payload holding a number, serialized as additional_data inside GenerateOtpModel.
 */
package com.belvovio.ddna.controller.networking.models

data class AdditionalDataModel(val number: String)
