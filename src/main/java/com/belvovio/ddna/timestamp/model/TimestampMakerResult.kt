/*
 * Carries a status code and the source and timestamped file paths.
 */
package com.belvovio.ddna.timestamp.model

data class TimestampMakerResult @JvmOverloads constructor(
    var code: Long,
    var sourceFile: String? = null,
    var timestampedFile: String? = null
)
