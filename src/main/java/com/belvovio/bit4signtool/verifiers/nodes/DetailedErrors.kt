/*
 * A serializable holder for two optional bitmask strings and a two-level string map of errors,
 * which starts out empty.
 */
package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable
import java.util.HashMap

data class DetailedErrors(@JvmField var bitmask: String? = null,
                          @JvmField var bitmaskHex: String? = null,
                          @JvmField var errors:  HashMap<String, HashMap<String, String>> = hashMapOf()
): Serializable
