/*
 * Carries one country label per language; Gson maps the JSON keys EN, ES, IT and PT onto these
 * nullable fields.
 */
package com.belvovio.ddna.model

import com.google.gson.annotations.SerializedName

data class LocalizedLabels(
        @field:SerializedName("EN") var countryLabelInEnglish: String?,
        @field:SerializedName("ES") var countryLabelInEspanol: String?,
        @field:SerializedName("IT") var countryLabelInItalian: String?,
        @field:SerializedName("PT") var countryLabelInPortuguese: String?
) {
}
