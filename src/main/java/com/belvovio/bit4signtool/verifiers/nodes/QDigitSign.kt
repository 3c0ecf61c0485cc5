package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable

/**
 * The verifier's report of a file: its signatures and timestamps.
 */
class QDigitSign : Serializable {
    @JvmField var nodes: MutableList<XMLNode> = mutableListOf()

    /** True when the file holds at least one signature or timestamp. */
    fun hasValidData(): Boolean = nodes.isNotEmpty()
}
