package com.belvovio.ddna.timestamp.model

data class TimestaperMakerResult @JvmOverloads constructor(
    var code: Long,
    var sourceFile: String? = null,
    var timestampedFile: String? = null
)
