package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable

/**
 * A node of the verifier's report (a signature or a timestamp): the file type, the certificate's
 * issuer and subject fields (CN, O, GN, SN ...), its legal reference, the detailed errors and the
 * other text values by name.
 */
open class XMLNode(@JvmField val isSignature: Boolean) : Serializable {
    @JvmField var filetype: String? = null
    @JvmField var issuer: MutableMap<String, String?> = mutableMapOf()
    @JvmField var subject: MutableMap<String, String?> = mutableMapOf()
    @JvmField var legalReference: String? = null
    @JvmField var isLegalReferenceValid: Boolean = false
    @JvmField var detailedErrors: DetailedErrors = DetailedErrors()
    @JvmField var textnodes: MutableMap<String, String> = mutableMapOf()
}
