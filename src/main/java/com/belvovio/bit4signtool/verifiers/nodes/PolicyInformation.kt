package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable

/**
 * A certificate policy of the signer's certificate.
 */
data class PolicyInformation(@JvmField var policyIdentifier: String? = null) : Serializable
