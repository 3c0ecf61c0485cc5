package com.belvovio.bit4signtool.timestamp.models

import com.google.gson.Gson
import java.io.Serializable

/**
 * A timestamp authority: its name, URL, optional credentials and policy OID, whether it was used
 * last and whether the signature asks for long-term validation.
 */
data class TimestampProviderModel(
    var name: String,
    var url: String,
    var username: String? = null,
    var password: String? = null,
    var policyOid: String? = null,
    var isLastUsed: Boolean = false,
    var useLTV: Boolean = false
) : Serializable {

    /** The name is what the provider lists show. */
    override fun toString(): String = name

    companion object {
        /** Reads a provider from JSON with the property names above (as a QR code carries it). */
        @JvmStatic
        fun createFromJsonString(json: String): TimestampProviderModel =
            Gson().fromJson(json, TimestampProviderModel::class.java)
    }
}
